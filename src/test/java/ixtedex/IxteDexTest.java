package ixtedex;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class IxteDexTest {

	@Test
	void environmentStartsPrintsAndRefusesCallsOnceClosed() {
		IxteDex ls = new IxteDex();
		assertEquals(LSState.Modeling, ls.getState());
		assertEquals("", ls.toString());
		ls.close();
		assertThrows(LSException.class, ls::getState);
		assertThrows(LSException.class, ls::toString);
		assertThrows(LSException.class, ls::solve);
		ls.delete();
	}
}
