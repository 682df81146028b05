/*
 * Holds crash-reporting settings as a chainable builder: each setter returns the same instance,
 * string fields start with placeholder values, and library names accumulate across calls rather
 * than replace each other.
 */
package com.qiniu.droid.qcrash;

import java.util.ArrayList;
import java.util.List;

public class Config {
    private final List<String> soNames = new ArrayList<>();
    private String packageName = "unknownPackageName";
    private String version = "unknownVersion";
    private String reportUrl = "unknownReportUrl";


    public String getPackageName() {
        return packageName;
    }

    public Config setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public String getVersion() {
        return version;
    }

    public Config setVersion(String version) {
        this.version = version;
        return this;
    }

    public List<String> getSoNames() {
        // Returns a copy, so callers cannot change the stored list through it.
        return new ArrayList<>(soNames);
    }

    public Config addSoNames(List<String> soNames) {
        this.soNames.addAll(soNames);
        return this;
    }

    public String getReportUrl() {
        return reportUrl;
    }

    public Config setReportUrl(String reportUrl) {
        this.reportUrl = reportUrl;
        return this;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields that equals compares, so equal configs always hash alike;
        // packageName and version must be non-null or this throws.
        return soNames.hashCode() | packageName.hashCode() | version.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        Config c = (Config) other;
        // reportUrl is not compared, so two configs that differ only in report URL count as equal.
        return soNames.equals(c.soNames) && (packageName.equals(c.packageName)) && (version.equals(c.version));
    }
}
