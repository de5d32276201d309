// Stands in for ExoPlayer r1 (com.google.android.exoplayer, not served by any registry); it decodes nothing.
package com.google.android.exoplayer.text;

/** One piece of subtitle text to show. The stand-in parses no subtitles, so it makes none. */
public class Cue {
}
