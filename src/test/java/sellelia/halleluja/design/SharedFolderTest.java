/*
 * Robolectric test of SharedFolderServer with the test in the engine's place on the shared-folders
 * socket. The shadows back LocalServerSocket and LocalSocket with Unix-domain channels in the
 * temporary folder and make the peer the app's own uid. ShadowDocumentsProvider turns
 * Robolectric's resolver query into the Bundle form. grant registers FolderDocumentsProvider and
 * hands a tree URI to takePermission. ask speaks the protocol: a JSON request line, an optional
 * body in length-prefixed chunks ending with a zero length, then a JSON reply line and, for reads,
 * chunks in the same framing.
 */
package sellelia.halleluja.design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.net.Credentials;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.Uri;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/** A granted folder served to the engine over the shared-folders socket, with the document provider stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {SharedFolderTest.ShadowLocalServerSocket.class, SharedFolderTest.ShadowLocalSocket.class,
        SharedFolderTest.ShadowDocumentsProvider.class})
public class SharedFolderTest {

    /** Robolectric's resolver queries in the form before Android O, which providers refuse: hand on the form Android uses. */
    @Implements(DocumentsProvider.class)
    public static class ShadowDocumentsProvider {
        @RealObject
        DocumentsProvider provider;

        @Implementation
        protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Selection, arguments and sort order are dropped; the provider gets the projection
            // and a null query Bundle.
            return provider.query(uri, projection, (Bundle) null, null);
        }
    }

    /** Robolectric has no local sockets: an abstract socket name becomes a Unix socket in the temporary folder. */
    static UnixDomainSocketAddress address(String name) {
        // The process id keeps apart test runs that share the temporary folder: name n becomes
        // <tmp>/<pid>-n.
        return UnixDomainSocketAddress.of(Path.of(System.getProperty("java.io.tmpdir"), ProcessHandle.current().pid() + "-" + name));
    }

    @Implements(LocalServerSocket.class)
    public static class ShadowLocalServerSocket {
        ServerSocketChannel channel;

        @Implementation
        protected void __constructor__(String name) throws IOException {
            // Binding fails on an existing path, so a file left by an earlier run is removed
            // first.
            Files.deleteIfExists(address(name).getPath());
            channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(address(name));
        }

        @Implementation
        protected LocalSocket accept() throws IOException {
            // Blocks until a client connects, then hands the accepted channel to the new socket's
            // shadow.
            LocalSocket socket = new LocalSocket();
            ((ShadowLocalSocket) Shadow.extract(socket)).channel = channel.accept();
            return socket;
        }
    }

    @Implements(LocalSocket.class)
    public static class ShadowLocalSocket {
        SocketChannel channel;

        @Implementation
        protected InputStream getInputStream() {
            return Channels.newInputStream(channel);
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return Channels.newOutputStream(channel);
        }

        @Implementation
        protected Credentials getPeerCredentials() {
            // Pid 0, the app's own uid and gid 0, so the peer looks like this app.
            return new Credentials(0, android.os.Process.myUid(), 0);
        }

        @Implementation
        protected void close() throws IOException {
            channel.close();
        }
    }

    // The value of SELLELIA_DOCS_SOCKET, set by the test before any ask.
    String socket;

    /** One request as the engine sends it; a body goes out in chunks, and a read's chunks come back into {@code got}. */
    JSONObject ask(String request, String body, ByteArrayOutputStream got) throws Exception {
        // Drops the variable's first character; the test relies on the rest being the name the
        // server shadow bound.
        try (SocketChannel channel = SocketChannel.open(address(socket.substring(1)))) {
            DataOutputStream out = new DataOutputStream(Channels.newOutputStream(channel));
            out.write((request + "\n").getBytes(StandardCharsets.UTF_8));
            if (body != null) {
                // The prefix counts chars, which equals bytes for ASCII bodies: "gamma" goes out
                // as length 5 and five bytes, then a zero length that ends the body.
                out.writeInt(body.length());
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.writeInt(0);
            }
            DataInputStream in = new DataInputStream(Channels.newInputStream(channel));
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            // The reply is one line, read byte by byte up to the newline.
            for (int b = in.read(); b != '\n'; b = in.read()) line.write(b);
            JSONObject reply = new JSONObject(line.toString("UTF-8"));
            // Only reads pass got. Chunks are appended until a zero length, so "alpha" arrives
            // whole however the server splits it.
            for (int length = got == null ? 0 : in.readInt(); length > 0; length = in.readInt()) {
                got.write(in.readNBytes(length));
            }
            return reply;
        }
    }

    /** Registers the document provider stand-in and grants the folder, as the system's folder picker would. */
    static Uri grant(Application app, File folder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = "sellelia.test.documents";
        // DocumentsProvider.attachInfo refuses a provider that is not exported, lacks
        // grantUriPermissions or is not guarded by MANAGE_DOCUMENTS for both read and write.
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = info.writePermission = android.Manifest.permission.MANAGE_DOCUMENTS;
        // Registers the provider under the authority with Robolectric's resolver.
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        // The folder's path serves as the tree's document id.
        Uri tree = DocumentsContract.buildTreeDocumentUri(info.authority, folder.getPath());
        SharedFolderServer.INSTANCE.takePermission(app, new Intent().setData(tree).addFlags(3));
        return tree;
    }

    JSONObject ask(String request) throws Exception {
        return ask(request, null, null);
    }

    @Test
    public void grantedFolderIsServedToTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The folder is named Shared, and requests address it as /Shared.
        File folder = new File(Files.createTempDirectory("granted").toFile(), "Shared");
        new File(folder, "sub").mkdirs();
        Files.writeString(new File(folder, "a.txt").toPath(), "alpha");
        Files.writeString(new File(folder, "b.txt").toPath(), "beta");
        Uri tree = grant(app, folder);
        // The socket name the engine would get in its environment.
        socket = (String) SharedFolderServer.INSTANCE.getEnvironment(app).get("SELLELIA_DOCS_SOCKET");

        JSONObject listed = ask("{\"op\":\"list\",\"path\":\"/Shared\"}");
        // Sorted by name, each entry as name, size and whether it is a folder; the subfolder
        // reports size 0.
        assertEquals("a.txt 5 false|b.txt 4 false|sub 0 true", entries(listed));
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        assertFalse(ask("{\"op\":\"read\",\"path\":\"/Shared/a.txt\"}", null, read).has("error"));
        assertEquals("alpha", read.toString("UTF-8"));
        // A write carries its content as a body, and it lands in the real folder.
        assertFalse(ask("{\"op\":\"write\",\"path\":\"/Shared/new.txt\"}", "gamma", null).has("error"));
        assertEquals("gamma", Files.readString(new File(folder, "new.txt").toPath()));
        assertFalse(ask("{\"op\":\"mkdir\",\"path\":\"/Shared/made\"}").has("error"));
        assertTrue(new File(folder, "made").isDirectory());
        // A rename may move a file into another folder of the grant.
        assertFalse(ask("{\"op\":\"rename\",\"path\":\"/Shared/new.txt\",\"to\":\"/Shared/made/moved.txt\"}").has("error"));
        assertFalse(new File(folder, "new.txt").exists());
        assertEquals("gamma", Files.readString(new File(folder, "made/moved.txt").toPath()));
        // touch sets mtime, and stat gives the same 1234 back.
        assertFalse(ask("{\"op\":\"touch\",\"path\":\"/Shared/made/moved.txt\",\"mtime\":1234}").has("error"));
        assertEquals(1234, ask("{\"op\":\"stat\",\"path\":\"/Shared/made/moved.txt\"}").getJSONObject("entry").getLong("mtime"));
        assertFalse(ask("{\"op\":\"remove\",\"path\":\"/Shared/made/moved.txt\"}").has("error"));
        assertFalse(new File(folder, "made/moved.txt").exists());

        // A path outside every granted folder is missing.
        assertEquals("missing", ask("{\"op\":\"read\",\"path\":\"/Elsewhere/a.txt\"}", null, null).getString("code"));
        // The granted folder itself cannot be removed.
        assertEquals("denied", ask("{\"op\":\"remove\",\"path\":\"/Shared\"}").getString("code"));

        // After the release the root lists nothing and reads fail, yet the file stays on disk:
        // only access is withdrawn.
        SharedFolderServer.INSTANCE.releasePermission(app, tree);
        assertEquals(0, ask("{\"op\":\"list\",\"path\":\"/\"}").getJSONArray("entries").length());
        assertEquals("missing", ask("{\"op\":\"read\",\"path\":\"/Shared/a.txt\"}", null, null).getString("code"));
        assertTrue(new File(folder, "a.txt").exists());
    }

    // Renders the entries as "name size dir", joined by "|".
    static String entries(JSONObject listed) throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < listed.getJSONArray("entries").length(); i++) {
            JSONObject entry = listed.getJSONArray("entries").getJSONObject(i);
            text.append(i > 0 ? "|" : "").append(entry.getString("name")).append(' ')
                    .append(entry.getLong("size")).append(' ').append(entry.getBoolean("dir"));
        }
        return text.toString();
    }
}
