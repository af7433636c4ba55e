// Stand-in for the platform's class AttachmentServiceHelper: the attachments of a record's attachment panels, kept as rows of bos_attachment.
package kd.bos.servicehelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AttachmentServiceHelper {

    private static final String ENTITY = "bos_attachment";

    /** What a URL of an uploaded, not yet saved file (TempFileCache.saveAsUrl) contains. */
    private static final String TEMP_FILE_MARK = "tempfile/download.do?configKey";

    private AttachmentServiceHelper() {
    }

    /** The attachments of a record's panel: uid, name, size, type, url (a download URL of the stored file), status, createdate. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY, null, filters(formId, pkId, attachKey, null), "fcreatetime, FNUMBER")) {
            Map<String, Object> attachment = new HashMap<>();
            attachment.put("uid", row.getString("FNUMBER"));
            attachment.put("name", row.getString("FAttachmentName"));
            String size = row.getString("FATTACHMENTSIZE");
            attachment.put("size", size.isEmpty() ? 0L : Long.parseLong(size));
            attachment.put("type", row.getString("FEXTNAME"));
            attachment.put("url", downloadUrl(row.getString("FFileId")));
            attachment.put("status", "success");
            Timestamp created = (Timestamp) row.get("fcreatetime");
            attachment.put("createdate", created == null ? null : created.getTime());
            attachments.add(attachment);
        }
        return attachments;
    }

    /**
     * Keeps the uploaded files of a record: attachmentInfo maps each panel to its attachment maps (uid,
     * name, size, url). Each one whose url is an uploaded temporary file becomes (or updates, by uid) a
     * bos_attachment row of the record; the file stays where the URL finds it. Other urls are left alone.
     */
    @SuppressWarnings("unchecked")
    public static void saveTempAttachments(String formId, Object pkId, String appId, Map<String, Object> attachmentInfo) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map.Entry<String, Object> panel : attachmentInfo.entrySet()) {
            for (Map<String, Object> attachment : (List<Map<String, Object>>) panel.getValue()) {
                String url = (String) attachment.get("url");
                if (url == null || !url.contains(TEMP_FILE_MARK)) {
                    continue;
                }
                rows.add(toRow(formId, pkId, panel.getKey(), attachment));
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** Stores the attachment maps (uid, name, size, url) on a record's panel: each becomes, or updates by uid, a bos_attachment row. */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            rows.add(toRow(formId, pkId, attachKey, attachment));
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** Removes every attachment of a record. */
    public static void remove(String formId, Object pkId) {
        DeleteServiceHelper.delete(ENTITY, filters(formId, pkId, null, null));
    }

    /** Removes the attachment with this uid from a record; nothing happens when it is not there. */
    public static void remove(String formId, Object pkId, Object uid) {
        DeleteServiceHelper.delete(ENTITY, filters(formId, pkId, null, String.valueOf(uid)));
    }

    /** The row of the record's attachment with the map's uid (loaded, or new), set from the map. A temp-file url is kept from its marker on. */
    private static DynamicObject toRow(String formId, Object pkId, String attachKey, Map<String, Object> attachment) {
        String url = (String) attachment.get("url");
        String uid = (String) attachment.get("uid");
        DynamicObject[] existing = BusinessDataServiceHelper.load(ENTITY, null, filters(formId, pkId, null, uid));
        DynamicObject row = existing.length > 0 ? existing[0] : new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
        String name = (String) attachment.get("name");
        row.set("FNUMBER", uid);
        row.set("FInterID", String.valueOf(pkId));
        row.set("FBillType", formId);
        row.set("fattachmentpanel", attachKey);
        row.set("FFileId", url != null && url.contains(TEMP_FILE_MARK) ? url.substring(url.indexOf(TEMP_FILE_MARK)) : url);
        row.set("FAttachmentName", name);
        row.set("FaliasFileName", name);
        row.set("FEXTNAME", name != null && name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
        row.set("FATTACHMENTSIZE", attachment.get("size") == null ? "0" : String.valueOf(attachment.get("size")));
        row.set("fbillstatus", "1");
        Timestamp now = new Timestamp(System.currentTimeMillis());
        if (existing.length == 0) {
            row.set("fcreatetime", now);
            row.set("FCREATEMEN", RequestContext.get().getCurrUserId());
        }
        row.set("FModifyTime", now);
        return row;
    }

    /** A new attachment uid. */
    public static String generateUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static QFilter[] filters(String formId, Object pkId, String attachKey, String uid) {
        return new QFilter[] {new QFilter("FInterID", "=", String.valueOf(pkId)), new QFilter("FBillType", "=", formId),
            attachKey == null ? null : new QFilter("fattachmentpanel", "=", attachKey),
            uid == null ? null : new QFilter("FNUMBER", "=", uid)};
    }

    /** The platform's download URL of a stored file: the attachment download action with the file's path. */
    private static String downloadUrl(String fileId) {
        String address = RequestContext.get().getClientFullContextPath();
        try {
            return (address.endsWith("/") ? address : address + "/") + "attachment/download.do?path=" + URLEncoder.encode(fileId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new KDException("UTF-8 is not supported.", e);
        }
    }
}
