/*
 * Command-line launcher for offline model training: it builds the Spring context from
 * ie-context.xml, takes the riskModelService bean, loads its caches and then trains models; any
 * exception is logged, not rethrown.
 */
package cn.com.cydanex.tms4.model;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class RiskModeMain {
    static Logger log=Logger.getLogger(RiskModeMain.class);
    
    public static void main(String[] args) throws IOException {
        log.debug("*********************RiskModeMain Start******************");
        try{
            ApplicationContext context = new ClassPathXmlApplicationContext("ie-context.xml");
            RiskModelService riskModelService = (RiskModelService)context.getBean("riskModelService");
            riskModelService.initCacheTmp();
            // The first argument is split on commas, so "A,B" gives {"A","B"}; with no argument
            // null is passed.
            riskModelService.madeRiskModel(args.length==0?null:args[0].split(","));
        }catch (BeansException e) {
            log.error("模型训练异常！",e);
        }catch (Exception e) {
            log.error("模型训练异常！",e);
        }
    }

}
