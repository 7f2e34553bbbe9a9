/*
 * Checks TransCommon's level splitting, quoted IN-list and model column list on small literal
 * inputs.
 */
package cn.com.cydanex.tms4.model.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class TransCommonTest {

	@Test
	public void levelsColumnsAndIdListsFollowTheConfiguration() {
		assertArrayEquals(new String[] { "T0", "T001", "T00101" }, TransCommon.cutToIds("T00101"));
		// A two-character code is a single level.
		assertArrayEquals(new String[] { "T0" }, TransCommon.cutToIds("T0"));
		assertEquals("'T0','T001'", TransCommon.arr2str(new String[] { "T0", "T001" }));
		// modelColumns finds the features under "fd_list", so StaticParameter.TXNMODEL_FD_LIST
		// must equal that key.
		Map<String, Object> model = Map.of("fd_list", List.of(Map.of("FD_NAME", "M_AMT"), Map.of("FD_NAME", "M_CITY")));
		assertEquals("M_AMT,M_CITY,CONFIRMRISK,ISRISK,ISCORRECT", TransCommon.modelColumns(model));
	}
}
