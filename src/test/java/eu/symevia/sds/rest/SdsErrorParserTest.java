/*
 * Checks that SdsErrorParser turns a 401 response whose JSON body carries errorCode -10006 into
 * AUTH_UNAUTHORIZED. It also checks that the code's string resource reads "Auth unauthorized."
 * Robolectric supplies the application whose resources resolve that text.
 */
package eu.symevia.sds.rest;

import static org.junit.Assert.assertEquals;

import eu.symevia.sds.rest.parser.SdsErrorParser;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class SdsErrorParserTest {

    @Test
    public void serverErrorMapsToCodeWithItsPinnedText() {
        Response<Void> response = Response.error(401, ResponseBody.create(
                MediaType.get("application/json;charset=UTF-8"),
                "{\"code\":401,\"message\":\"Unauthorized\",\"errorCode\":-10006}"));

        SdsResponseCode code = SdsErrorParser.parseStandardError(response);

        assertEquals(SdsResponseCode.AUTH_UNAUTHORIZED, code);
        // The text is compared exactly, so rewording that string resource breaks this test.
        assertEquals("Auth unauthorized.",
                RuntimeEnvironment.getApplication().getString(code.getTextResId()));
    }
}
