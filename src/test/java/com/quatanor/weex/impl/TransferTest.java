/*
 * Tests the Transfer module's downloads, file-path helpers and uploads against a local HttpServer
 * on a free loopback port. /video serves the fixed 200,000-byte VIDEO from a Range start, and
 * /upload records each body and answers with the running byte total as existed_file_size. Both
 * handlers first wait on gate, so a test can hold a transfer in flight by swapping in a latch of
 * count one and later release it with countDown(). TransferModule keeps its busy flags in static
 * fields, so startServer() resets them and tests poll those flags to learn when background work
 * has ended.
 */
package com.quatanor.weex.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.quatanor.yyf.AppTestBase;
import com.quatanor.yyf.SplashFragmentActivity;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class TransferTest extends AppTestBase {
    /**
     * The fixed seed 7 makes the bytes the same on every run, so downloaded files can be compared
     * byte for byte.
     */
    private static final byte[] VIDEO = new byte[200_000];
    private HttpServer server;
    private String base;
    private SplashFragmentActivity activity;
    /**
     * A latch of count zero lets await() return at once. The field is volatile so handler threads
     * see a latch that a test swaps in.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);
    /**
     * Range headers in arrival order, stored as "null" when a request had none.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Bodies are decoded as ISO-8859-1, which maps each byte to one char, so a body's length
     * equals its byte count.
     */
    private final List<String> uploads = new CopyOnWriteArrayList<>();
    /**
     * The running total of upload body lengths, echoed back as existed_file_size.
     */
    private long received;

    static {
        new Random(7).nextBytes(VIDEO);
    }

    @Before
    public void startServer() throws Exception {
        activity = launch();
        // static state that a failed test could leave behind; a new process starts without it
        TransferModule.isDownloading = false;
        TransferModule.uploading = false;
        // Port 0 asks the system for a free port. The real port is read back into base after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/video", exchange -> {
            await();
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(String.valueOf(range));
            // /video/whole ignores the range, sends the whole file with no length and breaks off
            boolean whole = exchange.getRequestURI().getPath().endsWith("whole");
            // For "bytes=30000-", removing the non-digits leaves 30000. A missing header or the
            // whole path starts at 0.
            int from = range == null || whole ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            // Status 206 is sent only for a nonzero start. The length is the remaining bytes, for
            // example 200,000 − 30,000 = 170,000. For whole, a length of 0 makes HttpServer send a
            // chunked body with no declared length.
            exchange.sendResponseHeaders(from == 0 ? 200 : 206, whole ? 0 : VIDEO.length - from);
            if (whole) {
                exchange.getResponseBody().write(VIDEO, 0, 30_000);
                exchange.getResponseBody().flush();
                // Throwing after 30,000 bytes ends the exchange partway through the body, so the
                // client sees a broken transfer.
                throw new IllegalStateException("connection lost");
            }
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(VIDEO, from, VIDEO.length - from);
            }
        });
        server.createContext("/upload", exchange -> {
            await();
            String body = new String(readAll(exchange), "ISO-8859-1");
            uploads.add(body);
            // After the first request, received equals that body's length, and the resumable test
            // expects to see it in the second request.
            received += body.length();
            byte[] answer = ("{\"existed_file_size\":" + received + "}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Releasing the gate lets any handler still waiting finish before the server stops.
        gate.countDown();
        server.stop(0);
    }

    private void await() {
        try {
            // The wait is capped at ten seconds. An interrupt sets the thread's flag again instead
            // of being dropped.
            gate.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static byte[] readAll(HttpExchange exchange) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buf = new byte[8192];
            // Copies 8 KiB at a time until read() returns -1, gathering the whole request body.
            for (int n; (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
        }
        return bytes.toByteArray();
    }

    private static JSONObject json(String text) {
        return JSON.parseObject(text);
    }

    private Answers download(String vid) throws Exception {
        return download("/video", vid);
    }

    /** Downloads until its last answer, the response's status or the error, has come; none comes after it. */
    private Answers download(String path, String vid) throws Exception {
        Answers answers = new Answers();
        call("Transfer", "download", json("{\"url\":\"" + base + path + "\",\"video_id\":\"" + vid + "\"}"), answers);
        // Waits up to 5000 ms for isDownloading to clear and for an answer with either an ok key
        // or an error key.
        assertTrue(eventually(() -> !TransferModule.isDownloading && (answers.map().containsKey("ok") || answers.map().containsKey("error")), 5000));
        assertEquals(0, answers.late);
        return answers;
    }

    /**
     * Adds a fresh Answers as the last argument and returns its map right away. It therefore suits
     * only methods that answer before call returns.
     */
    private Map<?, ?> ask(String method, Object... args) throws Exception {
        Answers answers = new Answers();
        Object[] all = new Object[args.length + 1];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = answers;
        call("Transfer", method, all);
        return answers.map();
    }

    private File file(String name) {
        return new File(activity.getFilesDir(), name);
    }

    @Test
    public void downloadReportsProgressAndCompletesThenResumesPartialFileWithRange() throws Exception {
        Answers answers = download("5");
        assertArrayEquals(VIDEO, Files.readAllBytes(file("5.mp4").toPath()));
        assertEquals(200, answers.map().get("status"));
        // More than two answers means progress answers came before the final one.
        assertTrue(answers.values.size() > 2);
        Answers stored = new Answers();
        // Progress is stored under __V_P_ plus the video id. "100" marks a finished file, so
        // checkDownloadItem finds nothing left for id 5 and answers status 0.
        MWXStorage.getInstance(null).getItem("__V_P_5", stored);
        assertEquals("100", stored.map().get("data"));
        assertEquals(0, ask("checkDownloadItem", (Object) new String[]{"5"}).get("status"));

        // A 30,000-byte partial file makes the module resume with Range bytes=30000-. It gets
        // status 206 and appends the remaining 170,000 bytes.
        try (FileOutputStream out = new FileOutputStream(file("6.mp4"))) {
            out.write(VIDEO, 0, 30_000);
        }
        answers = download("6");
        assertEquals("bytes=30000-", ranges.get(ranges.size() - 1));
        assertEquals(206, answers.map().get("status"));
        assertArrayEquals(VIDEO, Files.readAllBytes(file("6.mp4").toPath()));
    }

    @Test
    public void downloadOfWholeBodyWithNoLengthThatBreaksOffReplacesThePartAndIsNotDone() throws Exception {
        try (FileOutputStream out = new FileOutputStream(file("11.mp4"))) {
            out.write(VIDEO, 0, 30_000);
        }
        // The whole path sends 30,000 bytes with no length, then breaks. The file ends at 30,000
        // bytes, not 60,000, so the part was replaced, not appended to. The error uses
        // DOWNLOAD_INTERNAL_ERROR_CODE and no progress is stored.
        Answers answers = download("/video/whole", "11");
        assertEquals(TransferModule.Constant.DOWNLOAD_INTERNAL_ERROR_CODE, ((Map<?, ?>) answers.map().get("error")).get("code"));
        assertEquals(30_000, file("11.mp4").length());
        Answers stored = new Answers();
        MWXStorage.getInstance(null).getItem("__V_P_11", stored);
        assertEquals("undefined", stored.map().get("data"));
    }

    @Test
    public void pausedDownloadWritesNothingUntilResumed() throws Exception {
        // Pausing vid 7 before downloading makes the download end with no bytes written, and 7
        // stays the first pending item.
        call("Transfer", "pause", json("{\"vid\":7}"), null);
        download("7");
        assertEquals(0, file("7.mp4").length());
        assertEquals("7", ask("checkDownloadItem", (Object) new String[]{"7"}).get("video_id"));

        // Resuming alone leaves the item pending. Only a new download call completes it.
        call("Transfer", "resume", json("{\"vid\":7}"), null);
        assertEquals("7", ask("checkDownloadItem", (Object) new String[]{"7"}).get("video_id"));
        download("7");
        assertArrayEquals(VIDEO, Files.readAllBytes(file("7.mp4").toPath()));
    }

    @Test
    public void busyDownloaderReportsItselfAndCheckItemsFindsWhatIsLeft() throws Exception {
        // A closed gate keeps download 8 open on the server so the busy state can be queried.
        gate = new CountDownLatch(1);
        call("Transfer", "download", json("{\"url\":\"" + base + "/video\",\"video_id\":\"8\"}"), new Answers());
        Map<?, ?> downloading = ask("isDownloading");
        assertEquals(1, downloading.get("status"));
        // isDownloading reports the id as the number 8. While a download runs, checkDownloadItem
        // answers status 2 and a second download is refused with status 2.
        assertEquals(8, downloading.get("video_id"));
        assertEquals(2, ask("checkDownloadItem", (Object) new String[]{"8"}).get("status"));
        assertEquals(2, ask("download", json("{\"url\":\"" + base + "/video\",\"video_id\":\"9\"}")).get("status"));
        gate.countDown();
        assertTrue(eventually(() -> !TransferModule.isDownloading, 5000));

        assertEquals(0, ask("isDownloading").get("status"));
        // After 8 finishes, the first id without a finished download is 9. removeCache 8 makes 8
        // first again, and a null list answers status 0.
        assertEquals("9", ask("checkDownloadItem", (Object) new String[]{"8", "9"}).get("video_id"));
        call("Transfer", "removeCache", "8");
        assertEquals("8", ask("checkDownloadItem", (Object) new String[]{"8", "9"}).get("video_id"));
        assertEquals(0, ask("checkDownloadItem", (Object) null).get("status"));

        // An ftp URL fails with DOWNLOAD_INVALID_ARGUMENT_CODE and leaves no download running.
        Map<?, ?> refused = (Map<?, ?>) ask("download", json("{\"url\":\"ftp://127.0.0.1/v\",\"video_id\":\"10\"}")).get("error");
        assertEquals(TransferModule.Constant.DOWNLOAD_INVALID_ARGUMENT_CODE, refused.get("code"));
        assertFalse(TransferModule.isDownloading);
    }

    @Test
    public void filePathsStayInsideTheFilesFolder() throws Exception {
        // Paths resolve under getFilesDir(), so "/videos/a.mp4" becomes files/videos/a.mp4. exists
        // answers 0 or 1.
        Map<?, ?> path = ask("getFilePath", "/videos/a.mp4");
        assertEquals(file("videos/a.mp4").getAbsolutePath(), path.get("path"));
        assertEquals(0, path.get("exists"));
        new FileOutputStream(file("videos/a.mp4")).close();
        assertEquals(1, ask("getFilePath", "/videos/a.mp4").get("exists"));
        assertEquals(1, ask("removeFile", "/videos/a.mp4").get("status"));
        assertFalse(file("videos/a.mp4").exists());

        // A path that climbs out with .. answers error code -1 from both getFilePath and
        // removeFile.
        assertEquals(-1, ((Map<?, ?>) ask("getFilePath", "/../../shared_prefs/x").get("error")).get("code"));
        assertEquals(-1, ((Map<?, ?>) ask("removeFile", "/../../shared_prefs/x").get("error")).get("code"));
    }

    @Test
    public void uploadSendsOneMultipartAndRefusesASecondWhileBusy() throws Exception {
        File upload = file("up.txt");
        Files.write(upload.toPath(), "file-content-123".getBytes("UTF-8"));
        gate = new CountDownLatch(1);
        Answers answers = new Answers();
        call("Transfer", "upload", json("{\"url\":\"" + base + "/upload\",\"path\":\"file://" + upload + "\",\"formData\":{\"lesson\":\"9\"}}"), answers);
        // cur_upload_path being set shows the upload has started while the gate holds the server.
        assertTrue(eventually(() -> TransferModule.cur_upload_path != null, 3000));
        assertEquals(1, ask("isUploading").get("status"));
        assertEquals(upload.getAbsolutePath(), ask("isUploading").get("name"));
        // A second upload while one is running answers code -100 at once.
        assertEquals(-100, ask("upload", json("{\"url\":\"" + base + "/upload\",\"path\":\"" + upload + "\"}")).get("code"));
        gate.countDown();

        assertTrue(eventually(() -> !TransferModule.uploading && answers.last() != null && answers.map().get("data") != null, 5000));
        assertEquals(1, uploads.size());
        String body = uploads.get(0);
        // The form field and the file part both appear in the one multipart body, and a .txt file
        // goes as text/plain.
        assertTrue(body.contains("name=\"lesson\"\r\n\r\n9\r\n"));
        assertTrue(body.contains("filename=\"up.txt\"\r\nContent-Type: text/plain\r\n\r\nfile-content-123\r\n"));
        assertEquals(1, answers.map().get("code"));
        assertEquals(100, answers.map().get("progress"));
        assertTrue(((String) answers.map().get("data")).contains("existed_file_size"));
    }

    @Test
    public void uploadFromOffsetSendsTheRestAndFailuresReachTheCaller() throws Exception {
        File upload = file("up.txt");
        Files.write(upload.toPath(), "file-content-123".getBytes("UTF-8"));
        Answers answers = new Answers();
        // start_offset 10 skips the first ten bytes of "file-content-123", leaving "nt-123" as the
        // file part.
        call("Transfer", "upload", json("{\"url\":\"" + base + "/upload\",\"path\":\"" + upload + "\",\"start_offset\":10}"), answers);
        assertTrue(eventually(() -> !TransferModule.uploading && uploads.size() == 1, 5000));
        assertTrue(uploads.get(0).contains("\r\n\r\nnt-123\r\n"));

        Answers missing = new Answers();
        // A missing file answers code -200.
        call("Transfer", "upload", json("{\"url\":\"" + base + "/upload\",\"path\":\"" + file("none.txt") + "\"}"), missing);
        assertTrue(eventually(() -> !TransferModule.uploading && missing.map() != null, 5000));
        assertEquals(-200, missing.map().get("code"));
        int closed;
        // Binding port 0 and then closing the socket yields a port that nothing listens on. The
        // connection fails there, and the module answers UPLOAD_INTERNAL_ERROR_CODE.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        Answers failed = new Answers();
        call("Transfer", "upload", json("{\"url\":\"http://127.0.0.1:" + closed + "/upload\",\"path\":\"" + upload + "\"}"), failed);
        assertTrue(eventually(() -> !TransferModule.uploading && failed.map() != null, 5000));
        assertEquals(TransferModule.Constant.UPLOAD_INTERNAL_ERROR_CODE, ((Map<?, ?>) failed.map().get("error")).get("code"));
    }

    @Test
    public void resumableUploadSendsChunksWithExistedFileSize() throws Exception {
        File upload = file("big.bin");
        // 1 MiB plus 1000 bytes (1,049,576) with resumeable true goes as two requests. The first
        // has no existed_file_size field. The second carries the first body's length, which is the
        // server's running total.
        byte[] data = new byte[1024 * 1024 + 1000];
        new Random(3).nextBytes(data);
        Files.write(upload.toPath(), data);
        Answers answers = new Answers();
        call("Transfer", "upload", json("{\"url\":\"" + base + "/upload\",\"path\":\"" + upload + "\",\"resumeable\":true}"), answers);

        assertTrue(eventually(() -> uploads.size() == 2 && answers.last() != null && answers.map().get("data") != null
                && answers.map().get("progress").equals(100), 10000));
        assertFalse(uploads.get(0).contains("existed_file_size"));
        assertTrue(uploads.get(1).contains("name=\"existed_file_size\"\r\n\r\n" + uploads.get(0).length() + "\r\n"));
        assertEquals(100, answers.map().get("progress"));
    }
}
