/*
 * Checks the module's bulk import and paged download jobs end to end. Each download test writes a
 * person list to a JSON file in the app cache and starts a PersonServer over it. It then calls
 * downloadFacesFromServer or importPersonFaces on a worker thread through Host.call, and checks
 * the answer's code and summary message and then what listFaces reports. Every test gets a fresh
 * module from setUp. tearDown closes any server the test started and clears the engine and sync
 * manager instances, so no test inherits another's singletons or busy state.
 */
package io.myface.core.sync;

import static io.myface.testing.Host.args;
import static io.myface.testing.Host.base64;
import static io.myface.testing.Host.person;
import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.myface.testing.Host;
import io.myface.uniplugin.MyFaceModule;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import personserver.PersonServer;

/** Bulk import and paged download through MyFaceModule, against the stand-in person server. */
@RunWith(RobolectricTestRunner.class)
public class MyFaceSyncTest {

    /**
     * Made anew in setUp for each test over the Robolectric application.
     */
    private MyFaceModule module;
    /**
     * Set only by serve, so it stays null in the import-only tests.
     */
    private PersonServer server;

    @Before
    public void setUp() {
        module = Host.module(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // The null check covers tests that never call serve.
        if (server != null) server.close();
        // Releases the engine and nulls the static instance fields of MyFaceEngine and
        // MyFaceSyncManager.
        Host.reset();
    }

    /**
     * One person record: the id under the caller's key, the name as fullName, and Host's drawing
     * of person p as a PNG data URI in faceBase. Passing the key lets the import tests try
     * sysPersonId, userId, bindId or a key that is no id at all.
     */
    private static JSONObject someone(String idKey, Object id, String name, int p) {
        return args(idKey, id, "fullName", name, "faceBase", "data:image/png;base64," + base64(person(p)));
    }

    /** Starts the stand-in server with device DEV-1's people, at most two a page. */
    private String serve(JSONObject... people) throws Exception {
        // The file lives in the app's cache directory and is rewritten on every call.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "people.json");
        // The cast to Object[] makes List.of produce a List<Object>, the type JSONArray's
        // constructor takes.
        JSONObject devices = args("DEV-1", new JSONArray(List.of((Object[]) people)));
        // With maxPageSize 2, three people come back as a page of two and then a page of one.
        Files.write(file.toPath(), args("maxPageSize", 2, "devices", devices).toJSONString()
                .getBytes(StandardCharsets.UTF_8));
        // The file must be complete before start, which reads it.
        server = PersonServer.start(file);
        return server.url();
    }

    private JSONObject download(String deviceCode, String url) throws Exception {
        // Sends no faceStatus, so no status filter applies.
        return Host.call(module::downloadFacesFromServer, args("deviceCode", deviceCode, "url", url));
    }

    private JSONObject list() throws Exception {
        // Empty arguments: the tests read total and the list entries' faceId and syncStatus.
        return Host.call(module::listFaces, args());
    }

    @Test
    public void downloadEnrolsEveryPageOfTheDevicesPeople() throws Exception {
        // three people, two a page: the loop has to ask for page 2
        String url = serve(someone("id", 1, "张三", 0), someone("id", 2, "李四", 1), someone("id", 3, "王五", 2));
        JSONObject r = download("DEV-1", url);
        // Three people at two a page all count as successes only if the second page was fetched
        // too.
        assertEquals(1, r.getIntValue("code"));
        assertEquals("下载完成，成功: 3, 失败: 0, 跳过: 0", r.getString("msg"));
        JSONObject listed = list();
        assertEquals(3, listed.getIntValue("total"));
        // Downloaded entries carry syncStatus 1, while registerFace entries start at 0 (see the
        // last test).
        assertEquals(1, listed.getJSONArray("list").getJSONObject(0).getIntValue("syncStatus"));
    }

    @Test
    public void downloadFiltersByFaceStatus() throws Exception {
        // Only this person has faceStatus 0; person 1 has no faceStatus field at all.
        JSONObject waiting = someone("id", 2, "李四", 1);
        waiting.put("faceStatus", 0);
        String url = serve(someone("id", 1, "张三", 0), waiting);
        // With faceStatus 0 only person 2 passes the filter, so one success and no skip is
        // counted.
        JSONObject r = Host.call(module::downloadFacesFromServer, args("deviceCode", "DEV-1", "url", url, "faceStatus", 0));
        assertEquals("下载完成，成功: 1, 失败: 0, 跳过: 0", r.getString("msg"));
        // The numeric id 2 comes back as the string faceId "2".
        assertEquals("2", list().getJSONArray("list").getJSONObject(0).getString("faceId"));
    }

    @Test
    public void downloadReportsServerAndRequestFailures() throws Exception {
        String url = serve(someone("id", 1, "张三", 0));
        // a business code that fails, with the server's msg
        assertEquals("未知设备: DEV-9", download("DEV-9", url).getString("msg"));
        // an HTTP error status
        assertEquals("网络请求失败或响应为空", download("DEV-1", url.replace(PersonServer.PATH, "/nope")).getString("msg"));
        // A deviceCode of only spaces is rejected like an empty one.
        assertEquals("deviceCode 不能为空", download("  ", url).getString("msg"));
        assertEquals("url 不能为空", download("DEV-1", "").getString("msg"));
        // None of the four failed calls enrolled anyone.
        assertEquals(0, list().getIntValue("total"));
    }

    /**
     * ServerSocket(0) takes any free port. The first download is called directly rather than
     * through Host.call, and its answer is read only at the end.
     */
    @Test
    public void secondRunIsRefusedWhileOneIsBusy() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            // it accepts the connection but never answers, so the first download waits
            CompletableFuture<Object> first = new CompletableFuture<>();
            module.downloadFacesFromServer(args("deviceCode", "DEV-1",
                    "url", "http://127.0.0.1:" + silent.getLocalPort() + "/"), first::complete);
            // The second request is refused before port 1 is ever tried, because a download is
            // already running.
            assertEquals("正在下载中，请稍后再试", download("DEV-1", "http://127.0.0.1:1/").getString("msg"));
            // Import shares the same busy guard as download.
            assertEquals("正在下载中，请稍后再试",
                    Host.call(module::importPersonFaces, args("list", new JSONArray(List.of(someone("id", 1, "张三", 0))))).getString("msg"));
            // Closing the listening socket ends the stalled request, so the first download can
            // finish.
            silent.close();
            // The interrupted download answers code 0; the wait is capped at 60 seconds.
            assertEquals(0, ((JSONObject) first.get(60, TimeUnit.SECONDS)).getIntValue("code"));
        }
    }

    @Test
    public void importCountsGoodBadAndUnusablePeople() throws Exception {
        // An empty fullName makes this row fail.
        JSONObject noName = someone("id", 3, "", 2);
        // A faceBase that is an https URL, not a picture, also counts as a failure.
        JSONObject url = args("id", 4, "fullName", "赵六", "faceBase", "https://example.invalid/4.jpg");
        JSONArray people = new JSONArray(List.of(someone("id", 1, "张三", 0), someone("id", 2, "李四", 1), noName, url));
        // The rows go under "rows" here, under "list" and "records" in the other tests.
        JSONObject r = Host.call(module::importPersonFaces, args("rows", people));
        assertEquals(1, r.getIntValue("code"));
        assertEquals("下载完成，成功: 2, 失败: 2, 跳过: 0", r.getString("msg"));
        // An empty array under "list" is refused outright, with no counts.
        assertEquals("list 不能为空", Host.call(module::importPersonFaces, args("list", new JSONArray())).getString("msg"));
    }

    @Test
    public void importTakesTheFirstIdKeyInOrder() throws Exception {
        // This row has both userId and bindId; bindId b-2 is the one kept, so bindId is tried
        // before userId.
        JSONObject both = someone("userId", "u-2", "李四", 1);
        both.put("bindId", "b-2");
        // "name" is not an id key, so this row fails.
        JSONObject none = someone("name", "x", "王五", 2);
        JSONArray people = new JSONArray(List.of(someone("sysPersonId", 7, "张三", 0), both, none));
        JSONObject r = Host.call(module::importPersonFaces, args("list", people));
        assertEquals("下载完成，成功: 2, 失败: 1, 跳过: 0", r.getString("msg"));
        JSONArray listed = list().getJSONArray("list");
        // Compared as a set because the test fixes no list order.
        assertEquals(Set.of("7", "b-2"), Set.of(listed.getJSONObject(0).getString("faceId"),
                listed.getJSONObject(1).getString("faceId")));
    }

    @Test
    public void importSkipsAPersonAlreadyEnrolledAndMarksItSynced() throws Exception {
        // registerFace enrols id "1" with syncStatus 0.
        Host.call(module::registerFace, args("faceId", "1", "name", "张三", "imageBase64", base64(person(0))));
        assertEquals(0, list().getJSONArray("list").getJSONObject(0).getIntValue("syncStatus"));
        // Same id 1 but a different picture (person 2): the existing record wins.
        JSONObject r = Host.call(module::importPersonFaces, args("records",
                new JSONArray(List.of(someone("id", 1, "张三", 2)))));
        // The import counts the existing record as one skip, neither a success nor a failure.
        assertEquals("下载完成，成功: 0, 失败: 0, 跳过: 1", r.getString("msg"));
        JSONObject kept = list().getJSONArray("list").getJSONObject(0);
        // The skip still marks the existing record as synced (0 becomes 1).
        assertEquals(1, kept.getIntValue("syncStatus"));
        // No second record is added for the duplicate id.
        assertEquals(1, list().getIntValue("total"));
    }
}
