/*
 * Fixed main menu entries: a live TV item that opens VideoActivity and a settings item that opens
 * SettingsPreferenceActivity, each with a label resource, a remote icon URL, a menu type and a
 * true flag.
 */
package fi.lanrovia.hbx.api.provider;

import com.umee.tv.R;

import fi.lanrovia.hbx.api.client.ui.SettingsPreferenceActivity;
import fi.lanrovia.hbx.api.client.ui.VideoActivity;

public class MainMenu {

    public static HbxMenuItem staticMainMenu[] =  new HbxMenuItem[]{
            new HbxMenuItem(R.string.menu_tv, "http://assets.example/pctv/resources/app/assets/drawable/livetv.png", HbxMenuItem.MainMenuType.MENU_TV, true, VideoActivity.class.getName()),
            new HbxMenuItem(R.string.menu_settings, "http://assets.example/pctv/resources/app/assets/drawable/settings.png", HbxMenuItem.MainMenuType.MENU_SETTINGS, true, SettingsPreferenceActivity.class.getName())
    };

}
