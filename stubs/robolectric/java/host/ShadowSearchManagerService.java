// Stands in for the host's search service when the app runs on Robolectric: on a device the system
// reads each activity's "android.app.searchable" meta-data and hands SearchView its SearchableInfo;
// Robolectric's SearchManager answers null, so a submitted query would start nothing. This shadow
// builds the SearchableInfo from the manifest's meta-data with the framework's own parser.
package host;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Method;

@Implements(SearchManager.class)
public class ShadowSearchManagerService {

    @Implementation
    protected SearchableInfo getSearchableInfo(ComponentName componentName) {
        Context context = RuntimeEnvironment.getApplication();
        try {
            ActivityInfo info = context.getPackageManager().getActivityInfo(componentName, PackageManager.GET_META_DATA);
            XmlResourceParser xml = info.loadXmlMetaData(context.getPackageManager(), "android.app.searchable");
            if (xml == null) return null;
            Method parse = SearchableInfo.class.getDeclaredMethod("getActivityMetaData", Context.class,
                    org.xmlpull.v1.XmlPullParser.class, ComponentName.class);
            parse.setAccessible(true);
            try {
                return (SearchableInfo) parse.invoke(null, context, xml, componentName);
            } finally {
                xml.close();
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
