/*
 * Builds the JSON query for a HAL media search: a list of term maps (type, term, optional logic)
 * plus top-level parameters such as limit, page and view, which toString writes as
 * {"query":{"terms":[...]}, ...parameters}. Term setters append maps to the shared terms list or
 * merge into existing ones, and several first check the logic value against an allowed set.
 * getOptionsFromRR reads the options the server offers from a representation, records their names,
 * and loads category and provider choices either inline or through background HAL tasks that store
 * them when they finish. The name-based category setters only work once those lists are loaded.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;
import com.umee.tv.R;

import fi.lanrovia.hbx.api.hal.JsonHelper;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory;
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;
import fi.lanrovia.hbx.api.hal.ui.DataAccessFragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

@SuppressWarnings("unused")
public class MediaQueryFilter {
    /**
     * Keys and values of the query JSON: TYPE, TERM and LOGIC are the keys inside each term map,
     * while the other constants serve as term types, top-level parameter names or term values.
     */
    public static final String CHANNEL = "channel";
    public static final String CHANNEL_TYPE = "channel-type";
    public static final String CATEGORY = "category";
    public static final String LOGIC = "logic";
    public static final String START_INTERVAL = "start-interval";
    /**
     * Allowed logic values differ per setter: title and player terms accept only should, access
     * terms should or must-not, channel-type terms must or must-not, and provider terms are always
     * written with must.
     */
    public static final String LOGIC_SHOULD = "should";
    public static final String LOGIC_MUST_NOT = "must-not";
    public static final String LOGIC_MUST = "must";
    public static final String PROFILE = "profile";
    public static final String PROVIDER = "provider";
    public static final String TYPE = "type";
    public static final String QUERY = "query";
    public static final String TERM = "term";
    public static final String VIEW = "view";
    public static final String PAGE = "page";
    public static final String LIMIT = "limit";
    public static final String ORDER = "order";
    public static final String PLAYER = "player";
    public static final String ACCESS = "access";
    public static final String ACCESS_TERM_VOD = "vod";
    public static final String ACCESS_TERM_OPEN = "open";
    public static final String ACCESS_TERM_SERVICE = "service";
    // "channel-type=tv", "channel-type=radio"
    public static final String TV = "tv";
    public static final String RADIO = "radio";

    public static final String TERMS = "terms";
    /**
     * Set by the Link and callbacks constructors or by setQueryLink, and carried over by the copy
     * constructor; null otherwise.
     */
    public Link queryLink;
    /**
     * Callbacks handed to the background category and provider tasks; only the callbacks
     * constructor sets it, so getCategoriesData and getProviderData need it assigned first.
     */
    public AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks callbacks;
    /**
     * Ordered term maps, each keyed by type and term and optionally logic; toString writes them as
     * query.terms in list order. Every map must carry a type entry, because addProfile,
     * setProfile, addCategoriesTerm, getTerm and hasTerm call equals on it.
     */
    public ArrayList<Map<String, String>> terms;
    /**
     * Category choices, null until loaded inline by getOptionsFromRR or later by the categories
     * task; the name-based category setters add nothing while it is null.
     */
    public List<MediaCategory> categories;
    /**
     * Most recent category fetch; a new fetch cancels it so an older response cannot overwrite
     * newer categories.
     */
    public AsyncHALContentTask categoriesTask = null;
    /**
     * Provider choices, null until loadProviders runs, which hasProviders reports.
     */
    public List<MediaProvider> providers;
    public AsyncHALContentTask providersTask = null;
    /**
     * Top-level request parameters such as limit, page and view, kept in insertion order and
     * written after query by toString; values are strings, so setLimit(300) serializes as
     * "limit":"300".
     */
    public Map<String, String> parameters;
    /**
     * Names of the options the server offered, filled by getOptionsFromRR and null before it runs;
     * setTitleTerm consults it.
     */
    public List<String> optionNames;
    /**
     * Used to resolve the string resources that name link rels; only the callbacks constructor
     * sets it.
     */
    public Context context;

    /**
     * Starts with no terms, no parameters and no query link.
     */
    public MediaQueryFilter() {
        this.terms = new ArrayList<>();
        this.parameters = new LinkedHashMap<>();
    }

    /**
     * Copies only terms and the query link. The list is new but its maps are shared with the
     * source, so changing a map in place, as addProfile and setProfile do, affects both filters.
     * Parameters start empty, categories, providers, callbacks and context are not copied, and a
     * null source yields an empty filter.
     */
    public MediaQueryFilter(MediaQueryFilter mediaQueryFilter) {
        if (mediaQueryFilter != null) {
            terms = new ArrayList<>(mediaQueryFilter.getTerms());
            queryLink = mediaQueryFilter.getQueryLink();
        } else
            this.terms = new ArrayList<>();
        this.parameters = new LinkedHashMap<>();
    }

    /**
     * Same as the default constructor but with the given query link.
     */
    public MediaQueryFilter(Link queryLink) {
        this.terms = new ArrayList<>();
        this.parameters = new LinkedHashMap<>();
        this.queryLink = queryLink;
    }

    /**
     * Rebuilds terms from a parsed JSON map holding a "terms" list of maps, copying each entry
     * into a fresh HashMap; a null map or one without "terms" gives no terms.
     */
    public MediaQueryFilter(Map jsonMap) {
        terms = new ArrayList<>();

        if (jsonMap != null && jsonMap.containsKey("terms")) {
            for (Object term : ((ArrayList) jsonMap.get("terms"))) {
                Map<String, String> termmap = new HashMap<>();
                termmap.putAll(((Map) term));
                terms.add(termmap);
            }
        }
        parameters = new LinkedHashMap<>();
    }

    /**
     * When the representation has no "query" value, the constructor returns early with no terms
     * and empty parameters.
     */
    @SuppressWarnings("unchecked")
    public MediaQueryFilter(@NonNull ReadableRepresentation optionsFromRR) {
        terms = new ArrayList<>();
        this.parameters = new LinkedHashMap<>();

        @SuppressWarnings("rawtypes") Map jsonMap = (Map) optionsFromRR.getValue(QUERY);
        if (jsonMap == null) return;

        // Once "query" is present its "terms" list must be too, since the cast value is iterated
        // directly.
        for (Map term : ((ArrayList<Map>) jsonMap.get("terms"))) {
            Map<String, String> termmap = new HashMap<>();
            termmap.putAll(term);
            terms.add(termmap);
        }
        this.parameters = new LinkedHashMap<>();
    }

    /**
     * The context is the fragment's activity for a DataAccessFragment, else the callbacks' own
     * context.
     */
    public MediaQueryFilter(@NonNull AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks activity, ReadableRepresentation optionsFromRR) {
        this.terms = new ArrayList<>();

        if (activity instanceof DataAccessFragment)
            this.context = ((DataAccessFragment) activity).getActivity();
        else
            this.context = activity.getCallbackContext();

        this.callbacks = activity;
        // The context must already be set here, because the rel name comes from a string resource;
        // the representation must be non-null as it is used before getOptionsFromRR's null check.
        this.queryLink = optionsFromRR.getLinkByRel(context.getString(R.string.xrtv_query));
        // Runs after callbacks is set because it may start background tasks that use callbacks; it
        // also creates parameters and optionNames, which this constructor does not initialise
        // itself.
        getOptionsFromRR(optionsFromRR);
    }

    public MediaQueryFilter of(String queryFilt) {
        Map json;
        try {
            json = new ObjectMapper().readValue(queryFilt, HashMap.class);
            json.toString();
        } catch (IOException e) {
            Log.w("MediaQueryFilter", e.getMessage(), e.getCause());
        }
        return new MediaQueryFilter();
    }

    /**
     * Merges into the first profile term, if any, by appending the new value after a space;
     * otherwise adds a new profile map with no logic. Example: an existing profile term "x" plus a
     * term whose getTerm() is "y" becomes "x y".
     */
    public MediaQueryFilter addProfile(MediaProfileTerm term) {
        StringBuilder logic = new StringBuilder();
        Map result = null;
        for (Map<String, String> map : terms) {
            if (map.get(TYPE).equals(PROFILE)) {
                result = map;
                logic.append(map.get(TERM)).append(" ");
                break;
            }
        }

        if (result == null) {
            result = new LinkedHashMap<>();
            result.put(TYPE, PROFILE);
            terms.add(result);
        }

        result.put(TERM, new StringBuilder().append(logic).append(term.getTerm()).toString());
        return this;
    }

    /**
     * Overwrites the value of every profile term rather than appending, and adds a new profile map
     * only when none exists.
     */
    public MediaQueryFilter setProfile(MediaProfileTerm term) {
        Map result = null;
        for (Map<String, String> map : terms) {
            if (map.get(TYPE).equals(PROFILE)) {
                map.put(TERM, term.getTerm());
                result = map;
            }
        }

        if (result == null) {
            result = new LinkedHashMap<>();
            result.put(TYPE, PROFILE);
            result.put(TERM, term.getTerm());
            terms.add(result);
        }
        return this;
    }

    /**
     * Logic must be should, otherwise checkLogic throws before anything else happens. Since
     * optionNames is null until getOptionsFromRR runs, a call made earlier adds nothing and
     * reports no error.
     */
    public void setTitleTerm(@NonNull String term, String logic) {
        checkLogic(logic, LOGIC_SHOULD);
        // The title term is only added when the server offers a "title" option
        boolean hasTitleOption = false;
        if (optionNames != null) {
            for (String name : optionNames) {
                if ("title".equals(name)) {
                    hasTitleOption = true;
                    break;
                }
            }
        }
        if (hasTitleOption) {
            Map<String, String> map = new LinkedHashMap<>();
            map.put(TYPE, "title");
            map.put(TERM, term);
            map.put(LOGIC, logic);
            terms.add(map);
        }

    }

    public Link getQueryLink() {
        return queryLink;
    }

    public MediaQueryFilter setQueryLink(Link queryLink) {
        this.queryLink = queryLink;
        return this;
    }

    /**
     * Resets parameters and optionNames, so any limit, page or view set before is lost, and a null
     * representation leaves both empty. Each entry of the "options" list is a map whose "name" is
     * recorded. For category and provider entries the choices come inline when the entry has its
     * own "options"; otherwise they are fetched in the background from the link whose rel is the
     * entry's "list" value, so categories or providers stay null until that task completes.
     */
    public void getOptionsFromRR(ReadableRepresentation optionsFromRR) {
        this.parameters = new LinkedHashMap<>();
        this.optionNames = new LinkedList<>();
        if(optionsFromRR == null)
            return;
        List options = (List) (optionsFromRR.getValue("options"));
        options.toString();
        for (Object o : options) {
            Map option = (Map) o;
            String key = (String) option.get("name");
            optionNames.add(key);
            switch (key) {
                case "order":
                    List<Pair<Object, Object>> orderOptions = new LinkedList<>();
                    for (Object orderOption : ((List) option.get("options"))) {
                        Map map = (Map) orderOption;
                        orderOptions.add(new Pair<Object, Object>(map.get("label"), map.get("value")));
                    }
                    break;
                case "category":
                    if (!option.containsKey("options"))
                        getCategoriesData(optionsFromRR.getLinkByRel((String) option.get("list")));
                    else {
                        List categoryOptions = (List) (option.get("options"));
                        List<MediaCategory> mediaCategoryList = new LinkedList<>();
                        for (Object mediaCategory : categoryOptions) {
                            MediaCategory data = new MediaCategory((Map) mediaCategory);
                            mediaCategoryList.add(data);
                        }
                        categories = mediaCategoryList;
                    }
                    break;
                case "provider":
                    if (!option.containsKey("options"))
                        getProviderData(optionsFromRR.getLinkByRel((String) option.get("list")));
                    else {
                        // Inline provider choices are read from the representation's embedded
                        // xrtv:provider-option resources, not from the entry's own options list.
                        loadProviders(optionsFromRR);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Accepts should or must-not and appends a new access map each call, so repeated calls add
     * repeated terms.
     */
    public void setAccessTerm(@NonNull String term, String logic) {
        checkLogic(logic, LOGIC_SHOULD, LOGIC_MUST_NOT);
        Map<String, String> map = new LinkedHashMap<>();
        map.put(TYPE, "access");
        map.put(TERM, term);
        map.put(LOGIC, logic);
        terms.add(map);
    }

    /**
     * Accepts only should; like the other setters it appends without looking for an existing
     * player term.
     */
    public MediaQueryFilter setPlayerTerm(@NonNull String term, String logic) {
        checkLogic(logic, LOGIC_SHOULD);
        Map<String, String> map = new LinkedHashMap<>();
        map.put(TYPE, PLAYER);
        map.put(TERM, term);
        map.put(LOGIC, logic);
        terms.add(map);
        return this;
    }

    /**
     * Replaces providers with one MediaProvider per embedded xrtv:provider-option resource; it is
     * called both for inline options and by the provider task when its fetch completes.
     */
    public final void loadProviders(@NonNull ReadableRepresentation optionsFromRR) {
        final List<? extends ReadableRepresentation> providerOptions = optionsFromRR.getResourcesByRel("xrtv:provider-option");
        List<MediaProvider> mediaProviders = new LinkedList<>();
        for (ReadableRepresentation tmp : providerOptions) {
            MediaProvider mediaProvider = new MediaProvider(tmp);
            mediaProviders.add(mediaProvider);
        }
        this.providers = mediaProviders;
    }

    /**
     * True once a category list has been stored, even an empty one; false while a background fetch
     * is still pending.
     */
    public boolean hasCategories() {
        return this.categories != null;
    }
    public boolean hasProviders() {
        return this.providers != null;
    }

    /**
     * Uses the first category whose name matches exactly and adds it as its own category term with
     * no logic; returns false when categories are not loaded or no name matches.
     */
    public boolean setCategoryTermByName(String categoryName) {
        if(this.categories == null)
            return false;
        for(MediaCategory category : this.categories) {
            if(category.getName().equals(categoryName))
            {
                MediaQueryFilter.this.addCategoriesTerm(Collections.singletonList(category));
                return true;
            }
        }
        return false;
    }

    /**
     * Walks categories in list order and takes at most one category per requested name: a matched
     * name is removed from the set, so later categories with the same name are skipped, and the
     * walk stops once every name is found. Example: categories news(A), sport(B), news(C) and
     * names {news} give {A}. All matches go into one category term; unknown names are ignored, and
     * nothing is added when none match or categories is null.
     */
    public ImmutableSet<MediaCategory> setCategoryTermsByName(Collection<String> categoryNames) {
        ImmutableSet.Builder<MediaCategory> resultBuilder = ImmutableSet.builder();
        Set<String> categoryNamesSet = new HashSet<>(categoryNames);

        if(this.categories == null)
            return resultBuilder.build();

        for(MediaCategory category : this.categories) {
            if(categoryNamesSet.size()==0)
                break;
            Optional<MediaCategory> resultCategory = Optional.absent();
            Optional<String> resultName = Optional.absent();

            for(String categoryName : categoryNamesSet) {
                if(category.getName().equals(categoryName))
                {
                    resultCategory = Optional.of(category);
                    resultName = Optional.of(categoryName);
                    break;
                }
            }
            if (resultCategory.isPresent())
                resultBuilder.add(resultCategory.get());
            if (resultName.isPresent())
                categoryNamesSet.remove(resultName.get());
        }

        ImmutableSet<MediaCategory> categories = resultBuilder.build();
        if (categories.size() > 0)
            addCategoriesTerm(categories);
        return categories;
    }

    /**
     * Duplicate names collapse when copied into the set, and a null element throws
     * NullPointerException.
     */
    public ImmutableSet<MediaCategory> setCategoryTermsByName(String[] categoryNames) {
        return setCategoryTermsByName(ImmutableSet.copyOf(categoryNames));
    }

    public MediaQueryFilter addCategoriesTerm(Collection<MediaCategory> categories) {
        return addCategoriesTerm(categories, null);
    }

    /**
     * Joins the categories' datalist terms with single spaces, so terms "a" and "b" give "a b"; a
     * null or empty collection changes nothing.
     */
    public MediaQueryFilter addCategoriesTerm(Collection<MediaCategory> categories, Logic logic) {
        if (categories == null || categories.size() == 0)
            return this;
        StringBuilder term = new StringBuilder("");
        for (MediaCategory category : categories) {
            if (term.toString().isEmpty()) {
                term = new StringBuilder(category.getDatalistTerm());
            } else {
                term.append(" ").append(category.getDatalistTerm());
            }
        }

        Map<String, String> result = null;
        for (Map<String, String> map : terms) {
            if (map.get(TYPE).equals(CATEGORY) && (Object) map.get(TERM) == logic) {
                map.put(TERM, map.get(TERM).concat(" ").concat(term.toString()));
                result = map;
            }
        }

        // When the loop above merged into no existing map, a new category map is appended.
        if (result == null) {
            result = new LinkedHashMap<>();
            result.put(TYPE, CATEGORY);
            result.put(TERM, term.toString());
            terms.add(result);
        }
        // A given logic is stored through its toString; with null logic this call writes no logic
        // entry.
        if (logic != null)
            result.put(LOGIC, logic.toString());
        return this;
    }

    /**
     * Always appends a new provider map with must logic, joining datalist terms with spaces as
     * addCategoriesTerm does; a null or empty collection changes nothing.
     */
    public MediaQueryFilter addProvidersTerm(Collection<MediaProvider> providers) {
        if (providers == null || providers.size() == 0)
            return this;
        Map<String,String> result = new LinkedHashMap<>();
        StringBuilder term = new StringBuilder("");
        for (MediaProvider provider : providers) {
            if (term.toString().isEmpty())
                term = new StringBuilder(provider.getDatalistTerm());
            else
                term.append(" ").append(provider.getDatalistTerm());
        }

        result.put(TYPE, PROVIDER);
        result.put(TERM, term.toString());
        result.put(LOGIC, LOGIC_MUST);
        terms.add(result);

        return this;
    }

    /**
     * An absent value leaves the filter unchanged.
     */
    public MediaQueryFilter addTerm(Optional<? extends Term> term) {
        if (!term.isPresent())
            return this;
        else
            return addTerm(term.get());
    }

    public MediaQueryFilter addTerm(Optional<? extends Term> term, Logic logic) {
        if (!term.isPresent())
            return this;
        else
            return addTerm(term.get(), logic);
    }

    /**
     * Stores the term as an ImmutableMap of type and term. The term value must not be null, and
     * because ImmutableMap rejects null values the type must not be null either. Maps stored this
     * way cannot be edited in place, so they must not share a type with terms that addProfile,
     * setProfile or addCategoriesTerm modify.
     */
    public MediaQueryFilter addTerm(Term term) {
        if (term == null)
            return this;
        Preconditions.checkNotNull(term.getTerm());
        terms.add(ImmutableMap.of("type", term.getType(), "term", term.getTerm()));
        return this;
    }

    /**
     * Same as addTerm(Term) but adds a logic entry; logic must not be null, since getLogic is
     * called on it.
     */
    public MediaQueryFilter addTerm(Term term, Logic logic) {
        if (term == null)
            return this;
        Preconditions.checkNotNull(term.getTerm());
        terms.add(ImmutableMap.of("type", term.getType(), "term", term.getTerm(), "logic", logic.getLogic()));
        return this;
    }

    /**
     * Throws IllegalStateException listing the allowed values when logic is not one of them, and a
     * null logic always fails. Example: setChannelTypeTerm("tv", "should") throws with the message
     * Valid logic is: [must, must-not].
     */
    public final void checkLogic(String logic, @NonNull String... logics) {
        List<String> list = Arrays.asList(logics);
        if (!list.contains(logic))
            throw new IllegalStateException("Valid logic is: " + Arrays.toString(logics));
    }

    /**
     * Replaces categories with one MediaCategory per representation; the categories task calls it
     * when its fetch completes.
     */
    public void setMediaCategoryOptionsRR(@NonNull List<? extends ReadableRepresentation> optionsRRList) {
        List<MediaCategory> mediaCategories = new LinkedList<>();
        for (ReadableRepresentation option : optionsRRList) {
            MediaCategory mediaCategory = new MediaCategory(option);
            mediaCategories.add(mediaCategory);
        }
        categories = mediaCategories;
    }

    /**
     * A null term adds nothing; each non-null call appends another order map.
     */
    public MediaQueryFilter setOrderByTerm(String term) {
        Map<String, String> mapOrder = new LinkedHashMap<>();
        if (term != null) {

            mapOrder.put(TYPE, ORDER);
            mapOrder.put(TERM, term);
            terms.add(mapOrder);

        }

        return this;
    }

    /**
     * Returns the term of the first map that holds "order" as any of its values, or null when none
     * does.
     */
    public String getValueForTerm(String type) {
        for (Map<String, String> map : terms) {
            if (map.containsValue("order")) {
                return map.get(TERM);
            }
        }
        return null;
    }

    /**
     * Returns the term of the first map of that type in list order, or null when there is none.
     */
    public String getTerm(String type) {
        for (Map<String, String> map : terms) {
            if (map.get(TYPE).equals(type)) {
                return map.get(TERM);
            }
        }
        return null;
    }

    public MediaQueryFilter setChannelTypeTerm(@NonNull String term, String logic) {
        checkLogic(logic, LOGIC_MUST, LOGIC_MUST_NOT);
        Map<String, String> map = new LinkedHashMap<>();
        map.put(TYPE, CHANNEL_TYPE);
        map.put(TERM, term);
        map.put(LOGIC, logic);
        terms.add(map);
        return this;
    }

    /**
     * A later call replaces the earlier value but keeps its original position among the
     * parameters.
     */
    public MediaQueryFilter setLimit(int limit) {
        parameters.put(LIMIT, String.valueOf(limit));
        return this;
    }

    public MediaQueryFilter setPage(int page) {
        // Page must be positive, else IllegalArgumentException.
        Preconditions.checkArgument(page > 0);
        parameters.put(PAGE, String.valueOf(page));
        return this;
    }

    /**
     * Writes the view name in lower case, so PARTIAL becomes "partial"; a null view throws
     * NullPointerException at the switch.
     */
    public MediaQueryFilter setView(final MediaView view) {
        String viewOptions;
        switch (view) {
            case PARTIAL:
                viewOptions = "partial";
                break;
            case FULL:
                viewOptions = "full";
                break;
            case LINK:
                viewOptions = "link";
                break;
            case EXTENDED:
                viewOptions = "extended";
                break;
            default:
                viewOptions = "";
                break;
        }
        parameters.put(VIEW, viewOptions);
        return this;
    }


    /**
     * Puts query first and then the parameters in insertion order. Example: one order term "x",
     * limit 300 and view partial yield
     * {"query":{"terms":[{"type":"order","term":"x"}]},"limit":"300","view":"partial"}. Returns
     * null if serialization fails, after printing the stack trace.
     */
    @Override
    public String toString() {
        Map queryForMap = new LinkedHashMap();
        Map query = new HashMap();
        query.put(TERMS, terms);
        queryForMap.put(QUERY, query);

        queryForMap.putAll(parameters);
        String queryStr = null;
        try {
            queryStr = JsonHelper.getObjectMapper().writeValueAsString(queryForMap);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return queryStr;
    }

    public enum MediaView {
        EXTENDED, FULL, PARTIAL, LINK
    }

    /**
     * Returns the live list, not a copy, so a caller's changes alter this filter.
     */
    public ArrayList<Map<String, String>> getTerms() {
        return terms;
    }

    public boolean hasTerms() {
        return !terms.isEmpty();
    }

    /**
     * True when any map has exactly that type.
     */
    public boolean hasTerm(String type) {
        for (Map<String, String> map : terms) {
            if (map.get(TYPE).equals(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The interval runs from the start of today to the start of the day fifteen days ahead, in the
     * default time zone, so it covers today plus fourteen further days. Example: called at 15:00
     * on day D, it spans D 00:00 to D+15 00:00. It also sets limit 300 and the partial view.
     */
    public void setTwoWeekFilter() {
        DateTime fromDate = new DateTime();
        DateTime toDate = new DateTime().plusDays(14);
        this.addTerm(IntervalTerm.of(fromDate.withTimeAtStartOfDay().getMillis(), toDate.plusDays(1).withTimeAtStartOfDay().getMillis()));
        this.setLimit(300);
        this.setView(MediaQueryFilter.MediaView.PARTIAL);
    }

    /**
     * Covers today from midnight to the next midnight and merges the program value into the
     * profile term through addProfile, so an existing profile term is extended rather than
     * replaced.
     */
    public void setTodayFilter() {
        DateTime fromDate = new DateTime();
        DateTime toDate = fromDate.plusDays(1);
        this.addTerm(IntervalTerm.of(fromDate.withTimeAtStartOfDay().getMillis(), toDate.withTimeAtStartOfDay().getMillis()));
        this.addProfile(MediaProfileTerm.PROGRAM);
        this.setLimit(300);
        this.setView(MediaQueryFilter.MediaView.PARTIAL);
    }

    /**
     * Covers the given day from its start to the next day's start in that day's own time zone;
     * unlike setTodayFilter it adds no profile term.
     */
    public void setDayFilter(DateTime day) {
        DateTime fromDate = day;
        DateTime toDate = fromDate.plusDays(1);
        this.addTerm(IntervalTerm.of(fromDate.withTimeAtStartOfDay().getMillis(), toDate.withTimeAtStartOfDay().getMillis()));
        this.setLimit(300);
        this.setView(MediaQueryFilter.MediaView.PARTIAL);
    }

    /**
     * Joins the channel terms with single spaces, so ["a", "b"] gives "a b". The map has no logic
     * entry, and an empty list still adds a channel term with an empty value.
     */
    public void setChannelStringsTerm(@NonNull List<String> channelList) {
        Map<String, String> channelsMap = new LinkedHashMap<>();
        StringBuilder channels = new StringBuilder("");
        for (String term: channelList) {
            if (channels.toString().isEmpty()) {
                channels = new StringBuilder(term);
            } else {
                channels.append(" ").append(term);
            }
        }

        channelsMap.put(TYPE, CHANNEL);
        channelsMap.put(TERM, channels.toString());
        terms.add(channelsMap);
    }

    /**
     * Same joining as setChannelStringsTerm, using each channel's getChannelTerm value.
     */
    public void setChannelObjectsTerm(@NonNull List<ChannelMedia> channels) {
        Map<String, String> channelsMap = new LinkedHashMap<>();
        StringBuilder channelString = new StringBuilder("");
        for (ChannelMedia tmp : channels) {
            if (channelString.toString().isEmpty()) {
                channelString = new StringBuilder(tmp.getChannelTerm());
            } else {
                channelString.append(" ").append(tmp.getChannelTerm());
            }
        }

        channelsMap.put(TYPE, CHANNEL);
        channelsMap.put(TERM, channelString.toString());
        terms.add(channelsMap);
    }

    public void setChannelObjectListFilter(List<ChannelMedia>channels) {
        this.setChannelObjectsTerm(channels);
        this.setLimit(300);
        this.setView(MediaQueryFilter.MediaView.PARTIAL);
    }

    /**
     * Cancels any earlier category fetch so only the latest one stores its result, then loads the
     * link with limit=300 appended. Because the parameter is added with &, the link's href must
     * already contain a query part. callbacks must be set beforehand.
     */
    public void getCategoriesData(Link categoriesLink) {
        if (categoriesTask != null)
            categoriesTask.cancel(true);
        categoriesTask = new AsyncHALContentTask(callbacks, R.id.async_task_load_category_options) {
            @Override
            public void onPostExecute(Void result) {
                // onPostExecute runs on the main thread; a missing representation or relation
                // leaves categories as they were.
                if (getTaskRR() != null) {
                    List<? extends ReadableRepresentation> read = getTaskRR().getResourcesByRel(getContext().getString(R.string.xrtv_media_item));
                    if (read != null)
                        MediaQueryFilter.this.setMediaCategoryOptionsRR(read);
                }
                // The base completion handling runs only after categories has been replaced.
                super.onPostExecute(result);

            }
        };

        categoriesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{categoriesLink.getHref().concat("&limit=300")});
    }

    /**
     * Same pattern as getCategoriesData for providers, also requesting the full view; the href
     * must likewise already carry a query part.
     */
    public void getProviderData(Link ProviderListLink) {
        if (providersTask != null)
            providersTask.cancel(true);
        providersTask = new AsyncHALContentTask(callbacks, R.id.async_task_load_provider_options) {
            @Override
            public void onPostExecute(Void result) {
                MediaQueryFilter.this.loadProviders(getTaskRR());

                super.onPostExecute(result);

            }
        };

        providersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{ProviderListLink.getHref().concat("&limit=300").concat("&view=full")});
    }

}
