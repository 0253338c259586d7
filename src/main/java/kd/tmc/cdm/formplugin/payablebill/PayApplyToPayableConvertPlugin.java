/*
 * Conversion plug-in that runs after field mapping has turned an apply bill into payable bills,
 * once for each target bill found under the target entity's name. For each bill, it recomputes
 * every guarantee-contract line's amount from the bill amount and the line's percentage ratio. It
 * then passes the bill and its amount to DraftHelper.setSubBillInfo.
 */
package kd.tmc.cdm.formplugin.payablebill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据申请单生成票据详情页插件
 */
public class PayApplyToPayableConvertPlugin extends AbstractConvertPlugIn {

    private static Log logger = LogFactory.getLog(PayApplyToPayableConvertPlugin.class);

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        logger.info("PayApplyToPayableConvertPlugin is start");
        for(ExtendedDataEntity billDataEntity : billDataEntities){
            DynamicObject payablebill = (DynamicObject)billDataEntity.getDataEntity();
            DynamicObjectCollection entry_gcontract = payablebill.getDynamicObjectCollection("entry_gcontract");
            if(EmptyUtil.isNoEmpty(entry_gcontract)){
                logger.info("is will update gamount");
                BigDecimal amount = payablebill.getBigDecimal("amount");
                for (DynamicObject entry : entry_gcontract){
                    BigDecimal gratio = entry.getBigDecimal("gratio");
                    if(null != gratio){
                        // gratio is a percentage, so an amount of 50000 with gratio 30 gives 50000
                        // × 0.01 × 30 = 15000; lines with a null ratio keep whatever gamount
                        // mapping gave them.
                        BigDecimal gamount = amount.multiply(new BigDecimal("0.01")).multiply(gratio);
                        entry.set("gamount",gamount);
                    }
                }
            }
            // Runs for every bill, including bills with no guarantee lines.
            DraftHelper.setSubBillInfo(payablebill, payablebill.getBigDecimal("amount"));
        }
    }
}
