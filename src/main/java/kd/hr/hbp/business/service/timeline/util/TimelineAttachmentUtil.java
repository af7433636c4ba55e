/*
 * Copies the attachment-panel files of one bill onto another and saves them. copyAttachments finds
 * the panel keys stored in bos_attachment for the source bill and re-uploads each file as a
 * temporary file. It then records the new attachment maps, bound to the copy's id, as
 * HisAttachmentBo entries on the TimelineHandlerResult. saveAttachments later writes those entries
 * through AttachmentServiceHelper.saveTempAttachments, one call per bill id. The copy must already
 * have its id when copyAttachments runs, because that id is stored in billPkId and in each entry.
 */
package kd.hr.hbp.business.service.timeline.util;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;

public class TimelineAttachmentUtil {

    private static final Log LOGGER = LogFactory.getLog(TimelineAttachmentUtil.class);

    /**
     * 复制附件
     */
    public static void copyAttachments(DynamicObject originDy, DynamicObject copyDy, TimelineHandlerResult result) {
        String entityNumber = originDy.getDataEntityType().getName();
        // 获取附件key
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_attachment");
        // Reads the panel key of every attachment row for the source bill's id and entity; the set
        // then keeps one entry per panel even when a panel holds several files.
        DynamicObject[] attachmentKeyDys = helper.queryOriginalArray("fattachmentpanel",
                new QFilter[]{
                        new QFilter("finterid", "=", originDy.getString("id")),
                        new QFilter("fbilltype", "=", entityNumber)
                });

        Set<String> attachKeys = Sets.newHashSetWithExpectedSize(16);
        for (DynamicObject attachmentKeyDy : attachmentKeyDys) {
            attachKeys.add(attachmentKeyDy.getString("fattachmentpanel"));
        }

        // With no panels, nothing is added to the result.
        if (attachKeys.isEmpty()) {
            return;
        }

        for (String attachKey : attachKeys) {
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(entityNumber, originDy.getLong("id"), attachKey);
            List<Map<String, Object>> newAttachments = new ArrayList<>(attachments.size());

            for (Map<String, Object> attachment : attachments) {
                Map<String, Object> newAttachment = new HashMap<>(16);
                String url = (String) attachment.get("url");
                String name = (String) attachment.get("name");
                // The url is normalised by getPathUrl before the file is copied to temporary
                // storage.
                url = getPathUrl(url);
                newAttachment.put("url", saveAsTempFile(url, name));
                // A new uid is generated, so the copy does not reuse the original attachment's
                // identifier.
                newAttachment.put("uid", AttachmentServiceHelper.generateUid());
                newAttachment.put("name", name);
                newAttachment.put("size", attachment.get("size"));
                newAttachment.put("status", attachment.get("status"));
                newAttachment.put("entityNum", entityNumber);
                newAttachment.put("billPkId", copyDy.getString("id"));

                newAttachments.add(newAttachment);
            }
            HisAttachmentBo hisAttachmentBo = new HisAttachmentBo();
            hisAttachmentBo.setEntityNumber(entityNumber);
            hisAttachmentBo.setId(copyDy.getLong("id"));
            hisAttachmentBo.setAttachKey(attachKey);
            hisAttachmentBo.setAttachments(newAttachments);

            // One entry is added per panel key, carrying every file copied from that panel.
            result.getAttachmentBos().add(hisAttachmentBo);
        }
    }

    /**
     * 保存附件
     */
    public static void saveAttachments(List<HisAttachmentBo> attachmentBos) {
        if (attachmentBos.isEmpty()) {
            return;
        }
        // Entity and application are taken from the first entry, and all entries are saved under
        // that entity.
        String entityNumber = attachmentBos.get(0).getEntityNumber();
        String bizAppNumber = EntityMetadataCache.getBizAppNumber(entityNumber);
        AppInfo appInfoByNumber = AppMetadataCache.getAppInfoByNumber(bizAppNumber);
        String appId = appInfoByNumber.getAppId();

        // Grouping by bill id means each copied bill gets a single save call whose map links panel
        // key to attachment list.
        Map<Long, List<HisAttachmentBo>> attachmentMap = attachmentBos.stream().collect(Collectors.groupingBy(HisAttachmentBo::getId));

        attachmentMap.forEach((id, attachments) -> {
            Map<String, Object> attachmentInfoMap = Maps.newHashMapWithExpectedSize(16);

            for (HisAttachmentBo attachment : attachments) {
                attachmentInfoMap.put(attachment.getAttachKey(), attachment.getAttachments());
            }

            AttachmentServiceHelper.saveTempAttachments(entityNumber, id, appId, attachmentInfoMap);
        });

    }

    public static String saveAsTempFile(String url, String name) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Takes the text after "download.do?path=", so the url must contain that marker. The file
        // stream is stored in the temporary cache with a lifetime argument of 7200, and the
        // returned url is prefixed by the client context path.
        String path = url.split("download.do\\?path=")[1];
        InputStream inputStream = fileService.getInputStream(path);
        String tempUrl = tempFileCache.saveAsUrl(name, inputStream, 7200);
        String address = RequestContext.get().getClientFullContextPath();
        // Adds a trailing slash when missing so the context path and the relative temporary url
        // join correctly.
        if (!address.endsWith("/")) {
            address = address + "/";
        }
        tempUrl = address + tempUrl;
        return tempUrl;
    }

    public static String getPathUrl(String url) {

        // Splits at the first "path=" and URL-decodes only the part after it. If decoding fails,
        // the error is logged and the undecoded path is used. The result is passed through
        // FilePathUtil.dealPath with "attach" before being rejoined.
        String beforePath = StringUtils.substringBefore(url, "path=");
        String path = StringUtils.substringAfter(url, "path=");

        try {
            path = URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException exception) {
            LOGGER.error(exception);
        }
        return beforePath + "path=" + FilePathUtil.dealPath(path, "attach");

    }

}
