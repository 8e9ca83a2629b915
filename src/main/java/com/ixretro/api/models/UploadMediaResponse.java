/*
 * Holds the server's reply to a media upload, bound by Jackson with unknown keys ignored. The job
 * status is read and written as the display strings held in JobStatus, and a thumbnail URL is
 * derived from base_url.
 */
package com.ixretro.api.models;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonValue;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UploadMediaResponse {
	public String request_time;
	public String user_id;
	public String job_id;
	public String video_id;
	public String base_url;
	public boolean moderated;
	public JobStatus job_status;
	public String message;

	public static enum JobStatus {
		SUBMITTED("Submitted"), PROGRESSING("Progressing"), COMPLETE("Complete"), CANCELED("Canceled"), INVALID("Invalid"), TIMEOUT("Timeout"), ERROR("Error");

		private String mSerializedValue;

		private JobStatus(String serializedValue) {
			mSerializedValue = serializedValue;
		}

		@JsonCreator
		public static JobStatus getByValue(String serializedValue) {
			for (JobStatus status : values()) {
				if (status.mSerializedValue.equals(serializedValue)) {
					return status;
				}
			}
			return null;
		}

		@Override
		@JsonValue
		public String toString() {
			return mSerializedValue;
		}
	}

	public String getThumbnailUrl() {
		return base_url != null ? base_url + "_tn.jpg" : null;
	}
}
