// Stand-in for the platform's class FormMetadataCache: form configurations built from metadata/<number>.json on the classpath.
package kd.bos.form;

import java.util.Map;

import kd.bos.standin.MetadataReader;

public class FormMetadataCache {

    private FormMetadataCache() {
    }

    /** The form's configuration, its app taken from the metadata's "appId"; null when there is no such form. */
    public static FormConfig getFormConfig(String formNumber) {
        Map<String, Object> json = MetadataReader.raw(formNumber);
        return json == null ? null : new FormConfig((String) json.get("appId"));
    }
}
