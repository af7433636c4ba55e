/*
 * Deprecated SDK entry point that puts an entity number and its rows into a HisVersionNumberBo. It
 * passes that object to the generator that VersionNumberGenFactory returns for the default rule,
 * which sets hisversion on the rows in place. A single shared instance is created lazily by
 * getInstance with double-checked locking.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionNumberBo;
import kd.hr.hbp.common.constants.newhismodel.EnumHisVersionNumRule;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class HisVersionNumberService {
	private static final Log logger = LogFactory.getLog(HisVersionNumberService.class);
	/**
	 * Volatile so that double-checked locking never publishes a partly built instance.
	 */
	private static volatile HisVersionNumberService hisVersionNumberService = null;
	private final String LOCK_KEY_INDEX = "/hisverionnumberlock/";

	public static HisVersionNumberService getInstance() {
		if (hisVersionNumberService == null) {
			synchronized (HisVersionNumberService.class) {
				if (hisVersionNumberService == null) {
					hisVersionNumberService = new HisVersionNumberService();
				}
			}
		}
		return hisVersionNumberService;
	}

	/**
	 * Uses the two-argument HisVersionNumberBo constructor, so the cancel_notSupported flag is
	 * whatever that constructor sets.
	 */
	public void calcVersionNumber(String entityNumber, DynamicObject[] dataCol) {
		HisVersionNumberBo hisVersionNumberBo = new HisVersionNumberBo(entityNumber,dataCol);

		// requireNonNull turns a missing generator for the rule into a NullPointerException
		// instead of silently leaving the rows unnumbered.
		Objects.requireNonNull(VersionNumberGenFactory.getInstance(EnumHisVersionNumRule.DEFAULT_RULE)).getVersionNumber(hisVersionNumberBo);

	}
	/**
	 * Carries cancel_notSupported on the Bo so the generator can decide in which transaction
	 * context it looks up stored versions.
	 */
	public void calcVersionNumber(String entityNumber, DynamicObject[] dataCol,boolean cancel_notSupported) {
		HisVersionNumberBo hisVersionNumberBo = new HisVersionNumberBo(entityNumber,dataCol,cancel_notSupported);
		Objects.requireNonNull(VersionNumberGenFactory.getInstance(EnumHisVersionNumRule.DEFAULT_RULE)).getVersionNumber(hisVersionNumberBo);
	}

}
