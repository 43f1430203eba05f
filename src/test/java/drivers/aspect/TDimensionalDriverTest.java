package drivers.aspect;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class TDimensionalDriverTest
{
	@Test
	void dimensionValuesMakeOneCombinationOnlyWhenEachValueMatches()
	{
		String ab_c = TDimensionalDriver.getValuesCRC(new ArrayList<>(Arrays.asList("AB", "C")));
		assertEquals(ab_c, TDimensionalDriver.getValuesCRC(new ArrayList<>(Arrays.asList("ab", "c"))));
		assertNotEquals(ab_c, TDimensionalDriver.getValuesCRC(new ArrayList<>(Arrays.asList("A", "BC"))));
	}
}
