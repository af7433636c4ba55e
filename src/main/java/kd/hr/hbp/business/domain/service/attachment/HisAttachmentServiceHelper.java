/*
 * Saves a bill's attachment list into the attachment entity, updating attachments that already
 * exist and creating the rest. upload indexes the incoming maps by uid and loads stored
 * attachments whose number is one of those uids for the same bill type and primary key.
 * updateExistAttachments takes each match out of the uid map, so whatever remains is treated as
 * new by createNewAttachments. All rows are then saved in one call. New rows also write their
 * generated id, create date and creator back into the caller's maps.
 */
package kd.hr.hbp.business.domain.service.attachment;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class HisAttachmentServiceHelper {
    private static final String AttachmentPanelEntityNumber = "bos_attachment";
    private static final String CREATE_DATE = "createdate";
    private static final String CREATOR = "creator";
    private static final String CREATOR_ID = "createUserId";
    private static final String FNUMBER = "FNUMBER";
    private static final String F_INTER_ID = "FInterID";
    private static final String F_BILL_TYPE = "FBillType";
    private static final String F_MODIFY_TIME = "FModifyTime";
    private static final String FALIAS_FILE_NAME = "FaliasFileName";
    private static final String FATTACHMENT_PANEL = "fattachmentpanel";
    private static final String F_EXT_NAME = "FExtName";
    private static final String F_FILE_ID = "FFileId";

    private static final String FDESCRIPTION = "fdescription";

    private static final String F_ATTACHMENT_NAME = "FAttachmentName";

    private static final String LAST_MODIFIED = "lastModified";

    private static final String FATTACHMENTSIZE = "FATTACHMENTSIZE";

    private static final String FCREATEMEN = "FCREATEMEN";
    private static final String DESCRIPTION = "description";

    //附件创建时间
    private static final String FCREATETIME = "fcreatetime";


    /**
     * pkId is turned into a String so it compares the same way as the stored FInterID, whatever
     * type the caller passes.
     */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        if(pkId != null){
            pkId = pkId instanceof String? pkId : "" + pkId;
        }
        final Map<Object, Map<String, Object>> uidAttachs = new HashMap<>(16);

        // 将附件列表转成Map uid->附件信息
        remappingBillAttachments(attachments, uidAttachs);

        final Date today = new Date();
        final ORM orm = ORM.create();
        final DynamicObjectType entityType = (DynamicObjectType) orm.getDataEntityType(AttachmentPanelEntityNumber);

        // 根据单据类型和公共附件编码查询出已存在的附件
        DynamicObjectCollection dynColl = loadBillAttachments(orm, formId, pkId, uidAttachs.keySet());

        // 没有查询结果时新建空集合
        if (dynColl == null) {
            // An empty collection is still needed when nothing was found, because new attachments
            // are added to it and the whole collection is saved.
            dynColl = new DynamicObjectCollection(entityType, null);
        }
        // 更新已存在的附件
        else if (!dynColl.isEmpty()) {
            updateExistAttachments(dynColl, uidAttachs, attachKey, today);
        }

        // 剩余的为新附件
        if (!uidAttachs.isEmpty()) {
            createNewAttachments(orm, dynColl, entityType, uidAttachs,attachKey,formId,pkId,today);
        }
        SaveServiceHelper.save(dynColl.toArray(new DynamicObject[0]));
    }

    private static void remappingBillAttachments(List<Map<String, Object>> attachments, Map<Object, Map<String, Object>> uidAttachs) {
        for (Map<String, Object> attach : attachments) {
            Object uid = attach.get("uid");
            uidAttachs.put(uid, attach);
        }
    }

    private static DynamicObjectCollection loadBillAttachments(ORM orm, String formId, Object pkId, Set<Object> uids) {
        if(pkId != null){
            pkId = pkId instanceof String? pkId : "" + pkId;
        }
        final QFilter[] filters = {new QFilter(FNUMBER, "in", uids), new QFilter(F_INTER_ID, "=", pkId),
            new QFilter(F_BILL_TYPE, "=", formId)};
        return orm.getByFilter(AttachmentPanelEntityNumber, filters);
    }


    private static void updateExistAttachments(DynamicObjectCollection dynColl, Map<Object, Map<String, Object>> uidAttachs,
                                               String attachKey, Date today) {
        for (DynamicObject dyn : dynColl) {
            // Removing the entry both supplies the new values and marks this uid as handled, so it
            // is not created again.
            final Map<String, Object> attach = uidAttachs.remove(dyn.get(FNUMBER));
            final Object lastModified = attach.get(LAST_MODIFIED);
            // lastModified may arrive as a Date or as epoch milliseconds; anything else, including
            // null, falls back to today.
            if (lastModified instanceof Date) {
                dyn.set(F_MODIFY_TIME, lastModified);
            } else if (lastModified instanceof Long) {
                dyn.set(F_MODIFY_TIME, new Date((Long) lastModified));
            } else {
                dyn.set(F_MODIFY_TIME, today);
            }
            final String name = (String) attach.get("name");
            dyn.set(FALIAS_FILE_NAME, name);
            dyn.set(F_ATTACHMENT_NAME, name);
            // The extension is the text after the last dot, so "report.pdf" gives "pdf"; with no
            // dot lastIndexOf returns -1, so the whole name is kept.
            dyn.set(F_EXT_NAME, name != null ? name.substring(name.lastIndexOf('.') + 1) : "");
            dyn.set(FATTACHMENTSIZE,attach.get("size"));
            dyn.set(F_FILE_ID, attach.get("url"));
            dyn.set(FATTACHMENT_PANEL, attachKey);
            dyn.set("fbillstatus", "1");
        }
    }

    private static void createNewAttachments(ORM orm, DynamicObjectCollection dynColl, DynamicObjectType entityType, Map<Object, Map<String, Object>> uidAttachs,
                                             String attachKey,String formId,Object pkId,Date today) {
        // Ids are generated for exactly the remaining entries, and i walks them in the same order
        // as the loop.
        final long[] ids = orm.genLongIds(entityType, uidAttachs.size());
        int i = 0;
        for( Map.Entry<Object, Map<String, Object>> entry : uidAttachs.entrySet() ){
            final Map<String, Object> attach = entry.getValue();

            DynamicObject dynamicObject = new DynamicObject(entityType);
            dynamicObject.set("id", ids[i]);
            dynamicObject.set(FNUMBER, attach.get("uid"));
            dynamicObject.set(F_BILL_TYPE, formId);
            dynamicObject.set(F_INTER_ID, pkId);

            final Object lastModified = attach.get(LAST_MODIFIED);
            if (lastModified instanceof Date) {
                dynamicObject.set(F_MODIFY_TIME, lastModified);
            } else if (lastModified instanceof Long) {
                dynamicObject.set(F_MODIFY_TIME, new Date((Long) lastModified));
            } else if(lastModified instanceof String && HRStringUtils.isNotEmpty((String) lastModified)){
                try {
                    dynamicObject.set(F_MODIFY_TIME, HRDateTimeUtils.parseDate((String) lastModified));
                } catch (ParseException e) {
                    dynamicObject.set(F_MODIFY_TIME, today);
                }
            } else {
                dynamicObject.set(F_MODIFY_TIME, today);
            }
            String createtimestr = (String)attach.get("createtimestr");
            Date createDate = null;
            // A create time string that fails to parse becomes today; when it is empty, the
            // caller's uploadTime is used, or today if that key is absent.
            if(HRStringUtils.isNotEmpty(createtimestr)){
                try {
                    createDate = HRDateTimeUtils.parseDate(createtimestr);
                } catch (ParseException e) {
                    createDate = today;
                }
            }
            if(createDate != null){
                dynamicObject.set(FCREATETIME, createDate);
            }else{
                dynamicObject.set(FCREATETIME, attach.getOrDefault("uploadTime",today));
            }

            final String name = (String) attach.get("name");
            dynamicObject.set(FALIAS_FILE_NAME, name);
            dynamicObject.set(F_ATTACHMENT_NAME, name);
            dynamicObject.set(F_EXT_NAME, name != null ? name.substring(name.lastIndexOf('.') + 1) : "");
            dynamicObject.set(FATTACHMENTSIZE,attach.get("size"));

            dynamicObject.set(F_FILE_ID, attach.get("url"));
            // A blank createUserId is replaced by the id of the user in the current request
            // context.
            dynamicObject.set(FCREATEMEN, HRStringUtils.isBlank(attach.get(CREATOR_ID)) ? RequestContext.get().getUserId() : attach.get(CREATOR_ID));
            dynamicObject.set(FATTACHMENT_PANEL, attachKey);
            dynamicObject.set("fbillstatus", "1");
            // The description is set only when the key is present, so an existing key with a null
            // value still writes null.
            if(attach.containsKey(DESCRIPTION)){
                dynamicObject.set(FDESCRIPTION,attach.get(DESCRIPTION));
            }

            dynColl.add(dynamicObject);
            // Writing back into the caller's map lets the caller see the generated id and the
            // create date in milliseconds; an existing createdate is kept when no create time
            // string was parsed.
            attach.put( "id", ids[i] );
            attach.put( CREATE_DATE, createDate != null ? createDate.getTime() : attach.get(CREATE_DATE) );
            // A creator already supplied is kept; otherwise the current user's name is stored as a
            // LocaleString.
            if( attach.get( CREATOR ) == null ){
                attach.put( CREATOR, new LocaleString(RequestContext.get().getUserName()) );
            }
            i++;
        }
    }


}
