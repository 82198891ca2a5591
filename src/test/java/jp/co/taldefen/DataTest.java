/*
 * Checks the data rules under Robolectric, using a fresh Host (which resets the app's static state
 * and starts the stub server) and a UserDatabase on the test application. The tests cover
 * user-info upserts that merge with stored values, and confirm upserts that mark the unset choice
 * -1 on a new row. They also check that BeanMapper turns reply JSON into beans and returns null
 * for text it cannot parse, and that a failed request keeps its HTTP status.
 */
package jp.co.taldefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import app.http.ApiRequest;
import app.util2.BeanMapper;
import jp.co.taldefen.bean.MailBean;
import jp.co.taldefen.bean.ResultBean;
import jp.co.taldefen.bean.UserInfoBean;
import jp.co.taldefen.bean.UserTopInfoBean;
import jp.co.taldefen.db.UserDatabase;
import jp.co.taldefen.net.SaveResultTask;

/** The rules the start-up rests on: user.db upserts, the server's replies and their HTTP status. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * Field initialisers run in order, so Host is built first and its constructor has already
     * reset UserDatabase's static dbHelper before the database below is created.
     */
    private final Host host = new Host();
    private final UserDatabase db = new UserDatabase(host.app);

    @Test
    public void userInfoUpsertKeepsStoredValuesForBlankArguments() throws Exception {
        // No row exists before the first save, so the lookup returns null rather than an empty
        // bean.
        assertNull(db.selectUserInfo("100001"));
        assertTrue(db.saveUserInfo("100001", "3", "1980-01-01", "1"));

        // Shop "4" replaces "3", but the null birth and empty sex keep the stored "1980-01-01" and
        // "1", as the asserts below show.
        assertTrue(db.saveUserInfo("100001", "4", null, ""));

        UserInfoBean info = db.selectUserInfo("100001");
        assertEquals("100001", info.getCstNo());
        assertEquals("4", info.getShop());
        assertEquals("1980-01-01", info.getBirth());
        assertEquals("1", info.getSex());
        // An empty customer number is refused with false instead of creating a row.
        assertFalse(db.saveUserInfo("", "3", null, null));
    }

    @Test
    public void confirmUpsertsMarkTheOtherChoiceUnknownOnANewRow() throws Exception {
        // A new row made by the agree upsert gets push -1, no answer yet, beside agree 1.
        assertTrue(db.upsertAgreeConfirm("100001", true));
        assertEquals(-1, db.selectUserConfirm("100001").getPush());
        assertEquals(1, db.selectUserConfirm("100001").getAgree());

        // On an existing row the push upsert changes only push, so agree stays 1.
        assertTrue(db.upsertPushConfirm("100001", false));
        assertEquals(0, db.selectUserConfirm("100001").getPush());
        assertEquals(1, db.selectUserConfirm("100001").getAgree());

        // Customer "100002" has no row, so the push upsert creates one and agree becomes -1.
        assertTrue(db.upsertPushConfirm("100002", true));
        assertEquals(1, db.selectUserConfirm("100002").getPush());
        assertEquals(-1, db.selectUserConfirm("100002").getAgree());
    }

    @Test
    public void beanMapperReadsTheServersRepliesAndRefusesBadText() throws Exception {
        // result "0" with error 0 satisfies both success checks.
        ResultBean ok = BeanMapper.fromJson("{\"result\":\"0\",\"error\":0}", ResultBean.class);
        assertTrue(ok.isSuccess() && ok.isResultSuccess());
        // error 2 without a result field is not a success.
        ResultBean refused = BeanMapper.fromJson("{\"error\":2}", ResultBean.class);
        assertFalse(refused.isSuccess());
        // The extra "unknown" array is skipped rather than failing the parse; the JSON text a\\nb
        // decodes to a backslash followed by n, not a newline, which the assert below checks.
        MailBean mail = BeanMapper.fromJson("{\"title\":\"t\",\"contents\":\"a\\\\nb\",\"mailClass\":1,\"unknown\":[1],\"error\":0}", MailBean.class);
        assertEquals("t", mail.getTitle());
        assertEquals("a\\nb", mail.getContents());
        assertEquals(1, mail.getMailClass());
        // Unparseable text, including an empty body, gives null instead of an exception.
        assertNull(BeanMapper.fromJson("not json", ResultBean.class));
        assertNull(BeanMapper.fromJson("", ResultBean.class));
        UserTopInfoBean top = new UserTopInfoBean();
        // An HTML error page stored as movie info reports isSuccess false.
        top.setMovieInfo("<html>503</html>");
        assertFalse(top.getMovieInfo().isSuccess());
    }

    @Test
    public void aRefusedRequestKeepsTheServersStatus() throws Exception {
        // A request to a path on a local address whose parse hands the body back unchanged; only
        // its status code is checked.
        ApiRequest<String> missing = new ApiRequest<String>(host.app) {
            @Override
            public String buildUrl(Context context) {
                return "http://127.0.0.1:18080/files/none.jpg";
            }

            @Override
            public String parse(String body) {
                return body;
            }
        };
        // execute must throw IOException, and reaching fail() means the refusal was not reported.
        try {
            new SaveResultTask(host.app).execute(missing);
            fail();
        } catch (IOException expected) {
        }
        // After the exception the request still holds the server's 404.
        assertEquals(404, missing.getStatusCode());
    }
}
