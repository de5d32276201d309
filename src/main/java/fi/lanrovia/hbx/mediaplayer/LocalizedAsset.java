/*
 * Describes one selectable media track by id, type, language code, locale and name, and getTitle
 * picks a display label from these.
 */
package fi.lanrovia.hbx.mediaplayer;

import java.util.Locale;

public class LocalizedAsset
{
	/**
	 * Values for the type field: video, audio, text and metadata.
	 */
	public static final int TYPE_VIDEO = 0;
	public static final int TYPE_AUDIO = 1;
	public static final int TYPE_TEXT = 2;
	public static final int TYPE_METADATA = 3;

	public int id;
	public Locale locale;
	public String name;
	public String languageCode;
	public int type;

	public String getTitle()
	{
		// Full language name from the locale, or the plain name

		if ((locale != null) && (locale.getDisplayLanguage() != null) && !locale.getDisplayLanguage().isEmpty())
		{
			String language = locale.getDisplayLanguage();
			// Capitalises the first letter, turning "english" into "English"; otherwise name is
			// returned, which may be null.
			return Character.toUpperCase(language.charAt(0)) + language.substring(1);
		}

		return name;
	}

	public int getId()
	{
		return id;
	}

	public String getLanguageCode()
	{
		return languageCode;
	}

	public int getType()
	{
		return type;
	}
}
