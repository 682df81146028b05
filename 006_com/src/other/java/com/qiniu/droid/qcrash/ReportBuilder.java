/*
 * Collects the details of one crash report: the thread, the throwable, free-form custom pairs, and
 * report fields keyed by enum name. Setters return the builder so calls can be chained. build
 * hands the builder and context to a ReportSender, and toJson serializes only the report fields,
 * as a one-element array under "__logs__".
 */
package com.qiniu.droid.qcrash;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class  ReportBuilder {

        private Thread thread;
        private Throwable exception;
        private final Context context;

        /**
         * Custom pairs are stored apart from report fields, and toJson never includes them.
         */
        private final Map<String, String> customData = new HashMap<String, String>();
        private final Map<String, String> reportData = new HashMap<String, String>();

        ReportBuilder(Context context) {
            super();
            this.context = context;
        }


        ReportBuilder setThread(Thread thread) {
            this.thread = thread;
            return this;
        }

        public Thread getThread() {
            return thread;
        }


        public ReportBuilder setException(Throwable exception) {
            this.exception = exception;
            return this;
        }

        public Throwable getException() {
            return exception;
        }

        /**
         * putAll overwrites any custom key already present with the incoming value.
         */
        ReportBuilder addAllCustomData(Map<String, String> unApprovedData) {
            customData.putAll(unApprovedData);
            return this;
        }

        public ReportBuilder addCustomData(String key, String value) {
            customData.put(key, value);
            return this;
        }

        String getCustomData(String reportField) {
            return customData.get(reportField);
        }

        /**
         * Keyed by the enum constant's name(), the same key getReportField reads, so putting the
         * same field twice keeps only the last value.
         */
        ReportBuilder putReportField(ReportField reportField, String value) {
            reportData.put(reportField.name(), value);
            return this;
        }

        String getReportField(ReportField reportField) {
            return reportData.get(reportField.name());
        }

    JSONObject toJson() throws JSONException {
            final JSONObject json = new JSONObject();
            final JSONArray reportArray = new JSONArray();
            // The whole field map becomes a single object in the array, e.g. fields {A=x, B=y}
            // give {"__logs__":[{"A":"x","B":"y"}]}.
            reportArray.put(new JSONObject(reportData));
            json.put("__logs__", reportArray);
        return json;
    }

        public void build() {
            final ReportSender reportSender = new ReportSender(context, this);
            // A failure in send is caught and only logged, so build never passes it to the caller.
            try {
                 reportSender.send();
                CrashLogger.info("ReportBuilder","ReportBuilder build report success");
            }
            catch (Exception e){
                CrashLogger.error("ReportBuilder","ReportBuilder build report failed "+e);
            }
        }

}
