package stub;

import cn.com.cydanex.tms4.model.RiskModeMain;
import cn.com.cydanex.tms4.model.service.ModelService;

import java.io.IOException;
import java.util.Map;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Stand-in for the console's training timer, which is not part of this project. Like the timer, it
 * refuses to start while a training is running, records a running training (TMS_COM_MTRAINHIS,
 * EXECSTATE '2') for each model to train, then runs RiskModeMain with the same arguments.
 *
 * Usage: TrainTimer [MODEL,MODEL...]  (no argument: every model)
 */
public class TrainTimer {

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws IOException {
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("ie-context.xml")) {
			ModelService modelService = (ModelService) context.getBean("modelServiceImp");
			if (modelService.isExistsRiskModel()) {
				System.out.println("A model training is already running; none started.");
				return;
			}
			Map<String, Object> models = modelService.buildTxnModel(args.length == 0 ? null : args[0].split(","));
			if (models != null) {
				for (Object model : models.values()) {
					Map<String, Object> mTrain = modelService.saveMTain((Map<String, Object>) model);
					System.out.println("Training " + mTrain.get("TRAINID") + " of model " + mTrain.get("TXNID") + " recorded.");
				}
			}
		}
		RiskModeMain.main(args);
	}
}
