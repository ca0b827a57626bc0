import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletReachesTitleThroughLoading() throws Exception {
        Phone.start();
        assertEquals(1, Phone.state());
        Phone.waitState(2, 6000);
        Phone.waitState(3, 4000);
        Phone.waitState(4, 20000);
        assertEquals(4, Phone.state());

    }
}
