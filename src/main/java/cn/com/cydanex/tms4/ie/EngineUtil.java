/*
 * Reduces a square confusion matrix to one F1 value: each class's F1 is weighted by its row total,
 * and the risk row's total is multiplied by riskweight.
 */
package cn.com.cydanex.tms4.ie;

/**
 * 引擎计算工具
 */
public class EngineUtil {

	/**
	 * 混淆矩阵(行为实际分类,列为预测分类)的加权F1值:各分类F1值按该分类实际笔数加权平均,
	 * 风险分类(下标1)的笔数计riskweight倍
	 */
	public static double weightedFMeasure(double[][] confusionMatrix, int riskweight) {
		double sum = 0, weights = 0;
		for (int i = 0; i < confusionMatrix.length; i++) {
			// fp sums column i and fn sums row i, both off the diagonal; e.g. {{8,2},{1,4}} with
			// riskweight 2 gives F1 16/19 at weight 10 and F1 8/11 at weight 5×2=10.
			double tp = confusionMatrix[i][i], fp = 0, fn = 0, rowTotal = 0;
			for (int j = 0; j < confusionMatrix.length; j++) {
				rowTotal += confusionMatrix[i][j];
				if (j != i) {
					fp += confusionMatrix[j][i];
					fn += confusionMatrix[i][j];
				}
			}
			double d = 2 * tp + fp + fn;
			double weight = i == 1 ? rowTotal * riskweight : rowTotal;
			sum += weight * (d == 0 ? 0 : 2 * tp / d);
			weights += weight;
		}
		// An all-zero matrix leaves weights at 0, so this returns NaN.
		return sum / weights;
	}
}
