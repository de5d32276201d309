// Stands in for the media service ("HAL over HTTP" API) — a test/dev stand-in, not the real service.
package halstub;

/**
 * The one constants table: link relations, profile URIs and fixed paths. The app's string resources
 * (hal_*, xrtv_*, hbx_*, service paths) must carry the same values.
 */
final class Rels {
    private Rels() { }

    // ---- fixed paths (service_url = http://127.0.0.1:PORT, hbx_api_path, hbx_api_query_path)
    static final String API_PATH = "/api";
    static final String QUERY_PATH = "/media/query";
    static final String TRANSLATIONS_PATH = "/hbx/translations.json";
    static final String VOICE_PATH = "/xrtv/media/hacks/intent/command/";

    // ---- bare rel names as the app resources hold them (the client prefixes "xrtv:")
    static final String HAL_MEDIA = "media", HAL_ME = "me", HAL_DEVICE = "device", HAL_DEVICES = "devices",
            HAL_MENU = "menu", HAL_SESSIONS = "sessions", HAL_SUBSCRIPTIONS = "subscriptions",
            HAL_FAVORITE_SCHEDULE_SUBSCRIPTIONS = "favorite-schedule-subscriptions",
            HAL_MEDIA_VIEW_EXTENDED = "view=extended";

    // ---- link relations
    static final String SELF = "self", NEXT = "next", PREVIOUS = "previous", FIRST = "first", LAST = "last";
    static final String AUTH_CLIENT = "hbx:authentication-client";
    static final String AUTH_CLIENT_FORM = "hbx:authenticate-client-form";
    static final String ME = "xrtv:" + HAL_ME, MEDIA = "xrtv:" + HAL_MEDIA, DEVICE = "xrtv:" + HAL_DEVICE,
            DEVICES = "xrtv:" + HAL_DEVICES, MENU = "xrtv:" + HAL_MENU, MENUS = "xrtv:menus",
            SESSIONS = "xrtv:" + HAL_SESSIONS, SUBSCRIPTIONS = "xrtv:" + HAL_SUBSCRIPTIONS,
            FAVORITE_SCHEDULE_SUBSCRIPTIONS = "xrtv:" + HAL_FAVORITE_SCHEDULE_SUBSCRIPTIONS,
            FAVORITE_RECORD_SUBSCRIPTIONS = "xrtv:favorite-record-subscriptions";
    static final String PROVISIONINGS = "xrtv:provisionings", PROVISIONING = "xrtv:provisioning",
            ENTITLEMENT = "xrtv:entitlement", PROVISION_DEVICE_FORM = "xrtv:provision-device-form";
    static final String MENU_NODE = "xrtv:menu-node", COMPONENT = "xrtv:component", IMAGE = "xrtv:image";
    static final String QUERY = "xrtv:query", QUERY_FORM = "xrtv:query-form", VIEWS = "xrtv:views",
            CHOICES = "xrtv:choices", PROVIDER_OPTION = "xrtv:provider-option";
    static final String MEDIA_ITEM = "xrtv:media-item", MEDIA_BUCKET = "xrtv:media-bucket", TOP_HIT = "xrtv:top-hit",
            META = "xrtv:meta";
    static final String ACCESS = "xrtv:access", MEDIA_CATEGORY = "xrtv:media-category",
            MEDIA_CHANNEL = "xrtv:media-channel", MEDIA_PROGRAM = "xrtv:media-program",
            MEDIA_RECORDING = "xrtv:media-recording", MEDIA_PROVIDER = "xrtv:media-provider",
            MEDIA_VOD = "xrtv:media-vod", MEDIA_SERIES = "xrtv:media-series";
    static final String LOGO = "xrtv:logo", LOGO_LARGE = "xrtv:logo-large", POSTER = "xrtv:poster",
            DESCRIBES = "describes", SIMILAR = "xrtv:similar", RATING = "xrtv:rating", PRODUCT = "xrtv:product";
    static final String PLAYBACK_SESSION = "xrtv:playback-session", PLAYBACK_URL = "xrtv:playback-url",
            PLAYBACK_URI = "xrtv:playbackuri", TRAILER_SESSION = "xrtv:trailer-playback-session";
    static final String PURCHASE_FORM = "xrtv:express-purchase-form", CONDITIONAL_AUTH_FORM = "xrtv:conditional-auth-form",
            CAST_INTENT_FORM = "xrtv:cast-intent-form", CAST_CREDENTIALS_FORM = "xrtv:cast-credentials-form",
            REGISTER_CASTDEVICE_FORM = "xrtv:register-castdevice-form", EDIT_FORM = "edit-form";
    static final String SUBSCRIPTION = "xrtv:subscription", RECORD_LOCATION = "xrtv:record-location",
            RECORD_INTENT_FORM = "xrtv:record-intent-form", SCHEDULE_SUBSCRIPTION_FORM = "xrtv:schedule-subscription-form",
            RECORD_SUBSCRIPTION_FORM = "xrtv:record-subscription-form";
    static final String SESSION = "xrtv:session", ONGOING_SESSIONS = "xrtv:ongoing-sessions",
            EXTEND_FORM = "xrtv:extend-form", EXPIRE_FORM = "xrtv:expire-form", BOOKMARK_FORM = "xrtv:bookmark-form";
    static final String NOTIFICATION_TOKEN = "xrtv:notification-token", PUSH_INTENT = "xrtv:push-intent";

    // ---- profile URIs (exact keys of the client's ClassTypeSelector, trailing slash included)
    static final String P_CHANNEL = "http://api.hbx.fi/a/xrtv/profiles/media/channel/",
            P_PROVIDER = "http://api.hbx.fi/a/xrtv/profiles/media/provider/",
            P_CATEGORY = "http://api.hbx.fi/a/xrtv/profiles/media/category/",
            P_PROGRAM = "http://api.hbx.fi/a/xrtv/profiles/media/program/",
            P_RECORDING = "http://api.hbx.fi/a/xrtv/profiles/media/recording/",
            P_VOD = "http://api.hbx.fi/a/xrtv/profiles/media/vod/",
            P_POSTER = "http://api.tvservice.example/a/xrtv/profiles/image/poster/",
            P_COVER = "http://api.tvservice.example/a/xrtv/profiles/image/cover/",
            P_BACKDROP = "http://api.tvservice.example/a/xrtv/profiles/image/backdrop/",
            P_RATING = "http://api.hbx.fi/a/xrtv/profiles/rating/star/",
            P_BUCKET = "http://api.hbx.fi/a/xrtv/profiles/bucket/group/",
            P_ACCESS_CONDITIONAL = "http://api.tvservice.example/a/xrtv/profiles/access/conditional/",
            P_ACCESS_GENERIC = "http://api.tvservice.example/a/xrtv/profiles/access/generic/",
            P_ACCESS_SERVICE = "http://api.tvservice.example/a/xrtv/profiles/access/service/",
            P_ACCESS_CATCHUP = "http://api.tvservice.example/a/xrtv/profiles/access/record/catchup/",
            P_ACCESS_AUTO = "http://api.tvservice.example/a/xrtv/profiles/access/record/auto/",
            P_PRODUCT = "http://api.hbx.fi/a/xrtv/profiles/product/ondemand/",
            P_SUBSCRIPTION = "http://api.hbx.fi/a/xrtv/profiles/subscription/schedule/",
            P_MENU_NODE = "http://api.hbx.fi/a/xrtv/profiles/menu/node/",
            P_MENU_TYPE = "http://api.hbx.fi/a/xrtv/profiles/menu/type/",
            P_WIDGET = "http://api.hbx.fi/a/xrtv/profiles/component/widget/",
            P_SESSION = "http://api.hbx.fi/a/xrtv/profiles/session/clip/",
            P_DEVICE_RESOURCE = "",
            P_DEVICE_TV = "http://api.hbx.fi/a/xrtv/profiles/device/tv/",
            P_DEVICE_MOBILE = "http://api.hbx.fi/a/xrtv/profiles/device/mobile/",
            P_DEVICE_CHROMECAST = "hiboxapp/xrtv/device/cc",
            P_ROOT = "http://api.hbx.fi/a/xrtv/profiles/root/",
            P_USER = "http://api.hbx.fi/a/xrtv/profiles/user/",
            P_PAGE = "http://api.hbx.fi/a/xrtv/profiles/page/",
            P_FORM = "http://api.hbx.fi/a/xrtv/profiles/form/";

    // ---- names carried by self links
    static final String SUB_RECORD = "favorite-record", SUB_SCHEDULE = "favorite-schedule";
    static final String ACCESS_VOD = "vod", ACCESS_CATCHUP = "catchup", ACCESS_PACKAGE = "package",
            ACCESS_AUTOREC = "autorec",
            ACCESS_CONDITIONAL = "cn-listed-md-pv", ACCESS_GENERIC = "gn-listed-md-pv";

    // ---- form content types
    static final String T_JSON = "application/json", T_URLENCODED = "application/x-www-form-urlencoded",
            T_JSON_PATCH = "application/json-patch+json",
            T_EXTEND = "application/vnd.xrtv.session-extend+json",
            T_EXPIRE = "application/vnd.xrtv.session-expire+json",
            T_BOOKMARK = "application/vnd.xrtv.session-bookmark+json";
}
