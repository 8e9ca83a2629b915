package com.ixretro.helpers;

import com.ixretro.utils.LogUtils;

/**
 * Helper class to handle long polling responses
 * and how we assemble the content.
 *
 */
public class LongPollParser {
	
	public static final String TAG = LongPollParser.class.getSimpleName();
    /**
     * Multipart-style boundary lines framing each long-poll payload. The end line is the start
     * line followed by "--".
     */
    public static final String CONTENT_START_LINE = "--gc0p4Jq0M2Yt08jU534c0p";
    public static final String CONTENT_END_LINE = "--gc0p4Jq0M2Yt08jU534c0p--";

    /**
     * If a custom response (long-polling) is loading.
     */
    public boolean contentLoading = false;
    
	/**
	 * StringBuffer to hold the data coming in.
	 */
	public StringBuffer sBuffer;

    /**
     * Handle a new line of input from the stream.
     * @param inputLine New line of input.
     * @return True if the full content from this response is complete.
     */
    public boolean nextInputLine(final String inputLine) {
        // A start line seen while already loading is treated as content, not as a restart. A fresh
        // buffer drops anything from an earlier response.
        if (!contentLoading && CONTENT_START_LINE.equals(inputLine)) {
            sBuffer = new StringBuffer();
            contentLoading = true;
        } else if (contentLoading && CONTENT_END_LINE.equals(inputLine)) {
            contentLoading = false;
            // Returns true only on the end line. The content stays in sBuffer until the next start
            // line.
            return true;
        } else if (contentLoading && inputLine != null) {
            // Lines are appended with no separator, so the line breaks of the payload are lost.
            sBuffer.append(inputLine);
        } else {
            // Covers lines outside a start/end pair and null lines while loading. These are logged
            // and ignored.
            LogUtils.i(TAG, "WTF is wrong with this line? " + inputLine);
        }
        return false;
    }

    /**
     * Get the content of this response.
     * @return Content, or null if we are in an invalid state (nothing has been put in to this handler yet).
     */
    public String getContent() {
        // Content from the last response stays readable after it completes. It holds partial
        // content while a response is still loading.
        return (sBuffer == null) ? null : sBuffer.toString();
    }
}
