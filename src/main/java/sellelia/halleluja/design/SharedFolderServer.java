package sellelia.halleluja.design;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SharedFolderServer {

  private static final class RequestException extends Exception {
    private final String code;

    public RequestException(String code, String message) {
      super(message);
      this.code = code;
    }

    public final String getCode() {
      return this.code;
    }
  }


  private static volatile LocalServerSocket server;
  private static final String[] DOCUMENT_COLUMNS = new String[]{
    "document_id", "_display_name", "mime_type", "_size", "last_modified", "flags"
  };
  // Swallows whatever is written to it.
  private static final OutputStream DISCARD = new OutputStream() {
    @Override
    public void write(int b) {
    }

    @Override
    public void write(byte[] b, int off, int len) {
    }
  };
  private static final List DOCS_UI_PACKAGES = CollectionsKt.listOf(
    "com.google.android.documentsui",
    "com.android.documentsui"
  );
  public static final SharedFolderServer INSTANCE = new SharedFolderServer();

  private SharedFolderServer() {
  }

  public static final String[] documentColumns() {
    return DOCUMENT_COLUMNS;
  }

  // Serves one request: a JSON line, optionally followed by a chunked body for writes.
  private final void handleClient(Context context, LocalSocket localSocket) throws IOException, JSONException {
    if (localSocket.getPeerCredentials().getUid() != android.os.Process.myUid()) {
      return;
    }
    DataInputStream dataInputStream = new DataInputStream(
      new BufferedInputStream(localSocket.getInputStream()));
    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
      localSocket.getOutputStream());
    JSONObject request = new JSONObject(readLine(dataInputStream));
    String op = request.getString("op");
    JSONObject response = new JSONObject();
    InputStream readStream = null;
    try {
      FolderStore folderStore = new FolderStore(context, getRoots(context));
      boolean handled = false;
      if (op != null) {
        switch (op) {
          case "remove": {
            String path = request.getString("path");
            folderStore.remove(path, false);
            handled = true;
            break;
          }
          case "rename": {
            String path = request.getString("path");
            String to = request.getString("to");
            folderStore.rename(path, to, request.optBoolean("replace"));
            handled = true;
            break;
          }
          case "list": {
            String path = request.getString("path");
            response.put("entries", folderStore.list(path));
            handled = true;
            break;
          }
          case "read": {
            String path = request.getString("path");
            readStream = folderStore.openRead(path);
            handled = true;
            break;
          }
          case "stat": {
            String path = request.getString("path");
            response.put("entry", folderStore.stat(path));
            handled = true;
            break;
          }
          case "mkdir": {
            String path = request.getString("path");
            folderStore.makeDirectory(path);
            handled = true;
            break;
          }
          case "rmdir": {
            String path = request.getString("path");
            folderStore.remove(path, true);
            handled = true;
            break;
          }
          case "touch": {
            String path = request.getString("path");
            folderStore.touch(path, request.getLong("mtime"));
            handled = true;
            break;
          }
          case "write": {
            String path = request.getString("path");
            folderStore.write(path, dataInputStream);
            handled = true;
            break;
          }
          default:
            break;
        }
      }
      if (!handled) {
        throw new RequestException(null, "unknown request " + op);
      }
    } catch (RequestException e) {
      String code = e.getCode();
      if (code != null) {
        response.put("code", code);
      }
      response.put("error", e.getMessage());
    } catch (FileNotFoundException e) {
      JSONObject withCode = response.put("code", "missing");
      String message = e.getMessage();
      if (message == null) {
        message = "not there";
      }
      withCode.put("error", message);
    } catch (SecurityException e) {
      JSONObject withCode = response.put("code", "denied");
      String message = e.getMessage();
      if (message == null) {
        message = "not allowed";
      }
      withCode.put("error", message);
    } catch (Exception e) {
      response.put("error", e.getClass().getSimpleName() + ": " + e.getMessage());
    }
    // A failed write still has its body on the socket; skip past it.
    if ("write".equals(op) && response.has("error")) {
      try {
        readChunks(dataInputStream, DISCARD);
      } catch (IOException e) {
      }
    }
    byte[] bytes = (response + "\n").getBytes(Charsets.UTF_8);
    try {
      bufferedOutputStream.write(bytes);
    } catch (IOException e) {
      if (readStream != null) {
        CloseableKt.closeFinally(readStream, e);
      }
      throw e;
    }
    if (readStream != null) {
      try {
        writeChunked(readStream, new DataOutputStream(bufferedOutputStream));
      } catch (Throwable th) {
        CloseableKt.closeFinally(readStream, th);
        throw th;
      }
      CloseableKt.closeFinally(readStream, null);
    }
    bufferedOutputStream.flush();
  }


  private final String getProviderLabel(Context context, Uri uri) {
    PackageManager packageManager = context.getPackageManager();
    String authority = uri.getAuthority();
    if (authority != null) {
      ProviderInfo providerInfo = packageManager.resolveContentProvider(authority, 0);
      if (providerInfo != null) {
        return providerInfo.applicationInfo.loadLabel(packageManager).toString();
      }
    }
    String fallback = uri.getAuthority();
    if (fallback == null) {
      fallback = "";
    }
    return fallback;
  }

  private final RequestException denied(String message) {
    return new RequestException("denied", message);
  }

  private final String getTreeDisplayName(Context context, Uri uri) {
    Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(uri,
      DocumentsContract.getTreeDocumentId(uri));
    String displayName = null;
    try {
      Cursor cursor = context.getContentResolver().query(documentUri, new String[]{"_display_name"}, null, null,
        null);
      if (cursor != null) {
        String found;
        try {
          found = cursor.moveToFirst() ? cursor.getString(0) : null;
        } catch (Throwable th) {
          CloseableKt.closeFinally(cursor, th);
          throw th;
        }
        CloseableKt.closeFinally(cursor, null);
        displayName = found;
      }
    } catch (Exception e) {
      // falls back to the tree document id below
    }
    if (displayName == null) {
      displayName = DocumentsContract.getTreeDocumentId(uri);
    }
    String name = StringsKt.replace(displayName, '/', '_', false);
    return StringsKt.isBlank(name) ? "folder" : name;
  }


  private final LocalServerSocket listen(final Context context, String name) throws IOException {
    final LocalServerSocket localServerSocket = new LocalServerSocket(name);
    Thread thread = new Thread(new Runnable() {
      @Override
      public final void run() {
        SharedFolderServer.acceptLoop(localServerSocket, context);
      }
    });
    thread.setDaemon(true);
    thread.start();
    return localServerSocket;
  }

  private static final void acceptLoop(LocalServerSocket localServerSocket, final Context context) {
    while (true) {
      try {
        final LocalSocket localSocket = localServerSocket.accept();
        Thread thread = new Thread(new Runnable() {
          @Override
          public final void run() {
            SharedFolderServer.serveClient(localSocket, context);
          }
        });
        thread.setDaemon(true);
        thread.start();
      } catch (IOException e) {
        Log.w("SelleLia", "shared folders: " + e.getMessage());
        return;
      }
    }
  }

  private static final void serveClient(LocalSocket localSocket, Context context) {
    try {
      INSTANCE.handleClient(context, localSocket);
    } catch (Throwable th) {
      CloseableKt.closeFinally(localSocket, th);
      throw sneakyThrow(th);
    }
    CloseableKt.closeFinally(localSocket, null);
  }

  private final RequestException missing(String path) {
    return new RequestException("missing", path + " is not there");
  }

  // Copies length-prefixed chunks until a zero length marks the end.
  private final void readChunks(DataInputStream dataInputStream, OutputStream outputStream) throws IOException {
    byte[] buffer = new byte[65536];
    while (true) {
      int length = dataInputStream.readInt();
      if (length == 0) {
        return;
      }
      if (length < 0 || length > 65536) {
        throw new IOException("a chunk of " + length + " bytes");
      }
      dataInputStream.readFully(buffer, 0, length);
      outputStream.write(buffer, 0, length);
    }
  }

  private final String readLine(InputStream inputStream) throws IOException {
    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
    while (true) {
      int read = inputStream.read();
      if (read == -1 || read == 10) {
        break;
      }
      byteArrayOutputStream.write(read);
    }
    return byteArrayOutputStream.toString(Charsets.UTF_8.name());
  }

  // Sends the stream as length-prefixed chunks, ended by a zero length.
  private final void writeChunked(InputStream inputStream, DataOutputStream dataOutputStream) throws IOException {
    byte[] buffer = new byte[65536];
    while (true) {
      int read = inputStream.read(buffer);
      if (read != -1) {
        if (read != 0) {
          dataOutputStream.writeInt(read);
          dataOutputStream.write(buffer, 0, read);
        }
      } else {
        dataOutputStream.writeInt(0);
        return;
      }
    }
  }

  public final Intent buildPickerIntent() {
    return new Intent("android.intent.action.OPEN_DOCUMENT_TREE").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
      | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
  }

  public final List getPickerIntents() {
    Iterable<String> iterable = DOCS_UI_PACKAGES;
    Collection intents = new ArrayList(CollectionsKt.collectionSizeOrDefault(iterable, 10));
    for (String packageName : iterable) {
      intents.add(INSTANCE.buildPickerIntent().setPackage(packageName));
    }
    return CollectionsKt.plus(intents, buildPickerIntent());
  }

  public final Map getEnvironment(Context context) {
    synchronized (this) {
      if (getRoots(context).isEmpty()) {
        return MapsKt.emptyMap();
      }
      String socketName = context.getPackageName() + ".docs";
      if (server == null) {
        try {
          Context applicationContext = context.getApplicationContext();
          server = listen(applicationContext, socketName);
        } catch (IOException e) {
          Log.w("SelleLia", "shared folders: cannot listen on " + socketName + ": " + e.getMessage());
          return MapsKt.emptyMap();
        }
      }
      return MapsKt.mapOf(TuplesKt.to("SELLELIA_DOCS_SOCKET", "@" + socketName));
    }
  }


  public final List getRoots(Context context) {
    HashSet<String> usedNames = new HashSet<>();
    List<UriPermission> persistedUriPermissions = context.getContentResolver().getPersistedUriPermissions();
    List<UriPermission> treePermissions = new ArrayList<>();
    for (UriPermission permission : persistedUriPermissions) {
      if (permission.isReadPermission() && DocumentsContract.isTreeUri(permission.getUri())) {
        treePermissions.add(permission);
      }
    }
    List sorted = CollectionsKt.sortedWith(treePermissions, new PersistedTimeComparator());
    List<FolderRoot> roots = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(sorted, 10));
    for (Object next : sorted) {
      UriPermission uriPermission = (UriPermission) next;
      String treeDisplayName = INSTANCE.getTreeDisplayName(context, uriPermission.getUri());
      String name = treeDisplayName;
      int suffix = 2;
      // Same-named folders get a number appended.
      while (!usedNames.add(name)) {
        name = treeDisplayName + " " + suffix;
        suffix++;
      }
      Uri uri = uriPermission.getUri();
      roots.add(new FolderRoot(name, uri, INSTANCE.getProviderLabel(context, uriPermission.getUri())));
    }
    return roots;
  }

  public final void releasePermission(Context context, Uri uri) {
    try {
      context.getContentResolver().releasePersistableUriPermission(uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    } catch (SecurityException e) {
    }
    FolderChangeNotifier.INSTANCE.notifyChanged(context);
  }

  public final void takePermission(Context context, Intent intent) {
    Uri data = intent.getData();
    if (data == null) {
      return;
    }
    int flags = intent.getFlags() & 3;
    context.getContentResolver().takePersistableUriPermission(data, flags);
    FolderChangeNotifier.INSTANCE.notifyChanged(context);
  }

  // Rethrows a checked throwable without wrapping it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  private static final class SharedEntry {
    private final Uri directory;
    private final String documentId;
    private final String displayName;
    private final int flags;
    private final boolean isDirectory;
    private final long lastModified;
    private final long size;

    public SharedEntry(Uri directory, String documentId, String displayName, boolean isDirectory,
                       long size, long lastModified, int flags) {
      this.directory = directory;
      this.documentId = documentId;
      this.displayName = displayName;
      this.isDirectory = isDirectory;
      this.size = size;
      this.lastModified = lastModified;
      this.flags = flags;
    }

    public final boolean isDirectory() {
      return this.isDirectory;
    }

    public final int getFlags() {
      return this.flags;
    }

    public final String getDocumentId() {
      return this.documentId;
    }

    public final long getLastModified() {
      return this.lastModified;
    }

    public final String getDisplayName() {
      return this.displayName;
    }

    public final long getSize() {
      return this.size;
    }

    public final Uri getTreeUri() {
      return this.directory;
    }

    public final Uri getDocumentUri() {
      return DocumentsContract.buildDocumentUriUsingTree(this.directory, this.documentId);
    }
  }

  public static final class FolderRoot {
    private final String app;
    private final String name;
    private final Uri uri;

    public FolderRoot(String name, Uri uri, String app) {
      this.name = name;
      this.uri = uri;
      this.app = app;
    }

    public final String getApp() {
      return this.app;
    }

    public final String getName() {
      return this.name;
    }

    public final Uri getUri() {
      return this.uri;
    }
  }

  private static final class FolderStore {
    private final Context context;
    private final List<FolderRoot> folders;
    private final ContentResolver resolver;
    private final SharedPreferences times;

    public FolderStore(Context context, List<FolderRoot> folders) {
      this.context = context;
      this.folders = folders;
      this.resolver = context.getContentResolver();
      this.times = context.getSharedPreferences("docTimes", Context.MODE_PRIVATE);
    }

    private final SharedEntry findChild(SharedEntry parent, String name) {
      for (SharedEntry child : listChildren(parent)) {
        if (child.getDisplayName().equals(name)) {
          return child;
        }
      }
      return null;
    }

    private final List<SharedEntry> listChildren(SharedEntry entry) {
      Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(entry.getTreeUri(), entry.getDocumentId());
      List<SharedEntry> children = new ArrayList<>();
      Cursor cursor = resolver.query(uri, SharedFolderServer.documentColumns(), null, null, null);
      if (cursor != null) {
        try {
          while (cursor.moveToNext()) {
            children.add(readEntry(entry.getTreeUri(), cursor));
          }
        } catch (Throwable th) {
          CloseableKt.closeFinally(cursor, th);
          throw th;
        }
        CloseableKt.closeFinally(cursor, null);
      }
      return children;
    }

    // Moves a file by copying it into the target folder and deleting the original.
    private final Uri moveByCopy(SharedEntry entry, SharedEntry target) throws RequestException, FileNotFoundException {
      if (entry.isDirectory()) {
        throw INSTANCE.denied("the app cannot move folders");
      }
      Uri uri = createDocument(target, entry.getDisplayName(), "application/octet-stream");
      InputStream input = resolver.openInputStream(entry.getDocumentUri());
      try {
        OutputStream output = openOutput(uri);
        try {
          ByteStreamsKt.copyTo(input, output, 8192);
        } catch (Throwable th) {
          CloseableKt.closeFinally(output, th);
          throw th;
        }
        CloseableKt.closeFinally(output, null);
      } catch (Throwable th) {
        CloseableKt.closeFinally(input, th);
        throw th;
      }
      CloseableKt.closeFinally(input, null);
      DocumentsContract.deleteDocument(resolver, entry.getDocumentUri());
      return uri;
    }

    // Creates a document and refuses it when the provider picked another name.
    private final Uri createDocument(SharedEntry parent, String name, String mimeType)
        throws RequestException, FileNotFoundException {
      Uri uri = DocumentsContract.createDocument(resolver, parent.getDocumentUri(), mimeType, name);
      if (uri == null) {
        throw INSTANCE.denied(parent.getDisplayName() + " takes no new files");
      }
      Uri treeUri = parent.getTreeUri();
      String documentId = DocumentsContract.getDocumentId(uri);
      SharedEntry created = queryEntry(treeUri, documentId);
      if (!created.getDisplayName().equals(name)) {
        DocumentsContract.deleteDocument(resolver, uri);
        throw INSTANCE.denied("the app would name " + name + " " + created.getDisplayName());
      }
      return uri;
    }

    private final JSONObject toJson(String name, SharedEntry entry) throws JSONException {
      return new JSONObject().put("name", name).put("dir", entry != null ? entry.isDirectory() : true)
        .put("size", entry != null && !entry.isDirectory() ? entry.getSize() : 0L)
        .put("mtime", entry != null ? modifiedTime(entry) : 0L);
    }

    private final String timeKey(SharedEntry entry) {
      Uri uri = entry.getTreeUri();
      String documentId = entry.getDocumentId();
      return uri + "|" + documentId;
    }

    // A time set by touch holds only while the file's provider time and size are unchanged.
    private final long modifiedTime(SharedEntry entry) {
      if (entry.isDirectory()) {
        return entry.getLastModified();
      }
      String stored = times.getString(timeKey(entry), null);
      List<Long> parts = null;
      if (stored != null) {
        parts = new ArrayList<>();
        for (Object part : StringsKt.split(stored, new char[]{':'}, false, 0)) {
          Long value = StringsKt.toLongOrNull((String) part);
          if (value != null) {
            parts.add(value);
          }
        }
      }
      if (parts != null && parts.size() == 3 && parts.get(1).longValue() == entry.getLastModified()
          && parts.get(2).longValue() == entry.getSize()) {
        return parts.get(0).longValue();
      }
      return entry.getLastModified();
    }

    private final OutputStream openOutput(Uri uri) throws RequestException, FileNotFoundException {
      OutputStream stream;
      try {
        stream = resolver.openOutputStream(uri, "wt");
      } catch (IllegalArgumentException | FileNotFoundException e) {
        stream = resolver.openOutputStream(uri, "w");
      }
      if (stream == null) {
        throw INSTANCE.denied("cannot write " + uri);
      }
      return stream;
    }

    // Splits a path into its parent folder and the last name.
    private final Pair parentAndName(String path) throws RequestException {
      List<String> parts = segments(path);
      if (parts.size() < 2) {
        throw INSTANCE.denied("only Android adds and removes the shared folders themselves");
      }
      SharedEntry parent = resolve(CollectionsKt.joinToString(CollectionsKt.dropLast(parts, 1), "/", "",
        "", -1, "...", null));
      if (parent == null) {
        throw INSTANCE.missing(path);
      }
      if (!parent.isDirectory()) {
        throw INSTANCE.missing(path);
      }
      return TuplesKt.to(parent, CollectionsKt.last(parts));
    }

    private final List<String> segments(String path) {
      List<String> parts = new ArrayList<>();
      for (Object part : StringsKt.split(path, new char[]{'/'}, false, 0)) {
        if (((String) part).length() > 0) {
          parts.add((String) part);
        }
      }
      return parts;
    }

    private final SharedEntry queryEntry(Uri treeUri, String documentId) throws RequestException {
      Cursor cursor = resolver.query(DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId),
        SharedFolderServer.documentColumns(), null, null, null);
      if (cursor != null) {
        SharedEntry entry;
        try {
          entry = cursor.moveToFirst() ? readEntry(treeUri, cursor) : null;
        } catch (Throwable th) {
          CloseableKt.closeFinally(cursor, th);
          throw th;
        }
        CloseableKt.closeFinally(cursor, null);
        if (entry != null) {
          return entry;
        }
      }
      throw INSTANCE.missing(documentId);
    }

    private final SharedEntry readEntry(Uri treeUri, Cursor cursor) {
      String documentId = cursor.getString(0);
      String displayName = cursor.getString(1);
      if (displayName == null) {
        displayName = cursor.getString(0);
      }
      boolean isDirectory = "vnd.android.document/directory".equals(cursor.getString(2));
      long size = cursor.isNull(3) ? 0L : cursor.getLong(3);
      long lastModified = !cursor.isNull(4) ? cursor.getLong(4) : 0L;
      int flags = !cursor.isNull(5) ? cursor.getInt(5) : 0;
      return new SharedEntry(treeUri, documentId, displayName, isDirectory, size, lastModified, flags);
    }

    // Returns null for the top level, which lists the shared folders themselves.
    public final SharedEntry resolve(String path) throws RequestException {
      List<String> parts = segments(path);
      if (parts.isEmpty()) {
        return null;
      }
      FolderRoot root = null;
      for (FolderRoot folder : folders) {
        if (folder.getName().equals(parts.get(0))) {
          root = folder;
          break;
        }
      }
      if (root == null) {
        throw INSTANCE.missing(path);
      }
      Uri uri = root.getUri();
      String treeDocumentId = DocumentsContract.getTreeDocumentId(root.getUri());
      SharedEntry entry = queryEntry(uri, treeDocumentId);
      for (String name : (List<String>) CollectionsKt.drop(parts, 1)) {
        if (!entry.isDirectory()) {
          throw INSTANCE.missing(path);
        }
        entry = findChild(entry, name);
        if (entry == null) {
          throw INSTANCE.missing(path);
        }
      }
      return entry;
    }

    public final JSONArray list(String path) throws RequestException, JSONException {
      SharedEntry entry = resolve(path);
      JSONArray array = new JSONArray();
      if (entry == null) {
        for (FolderRoot root : folders) {
          SharedEntry rootEntry;
          try {
            Uri uri = root.getUri();
            String treeDocumentId = DocumentsContract.getTreeDocumentId(root.getUri());
            rootEntry = queryEntry(uri, treeDocumentId);
          } catch (Exception e) {
            continue;
          }
          array.put(toJson(root.getName(), rootEntry));
        }
      } else {
        if (!entry.isDirectory()) {
          throw INSTANCE.missing(path);
        }
        for (SharedEntry child : listChildren(entry)) {
          array.put(toJson(child.getDisplayName(), child));
        }
      }
      return array;
    }

    public final void makeDirectory(String path) throws RequestException, FileNotFoundException {
      Pair pair = parentAndName(path);
      SharedEntry parent = (SharedEntry) pair.getFirst();
      String name = (String) pair.getSecond();
      if (findChild(parent, name) != null) {
        throw new RequestException(null, path + " already exists");
      }
      createDocument(parent, name, "vnd.android.document/directory");
    }

    public final InputStream openRead(String path) throws RequestException, FileNotFoundException {
      SharedEntry entry = resolve(path);
      if (entry == null) {
        throw INSTANCE.denied("the top level is not a file");
      }
      if (entry.isDirectory()) {
        throw INSTANCE.denied(path + " is a folder");
      }
      InputStream stream = resolver.openInputStream(entry.getDocumentUri());
      if (stream == null) {
        throw INSTANCE.missing(path);
      }
      return stream;
    }

    public final void remove(String path, boolean directory) throws RequestException, FileNotFoundException {
      parentAndName(path);
      SharedEntry entry = resolve(path);
      if (entry == null) {
        throw INSTANCE.missing(path);
      }
      if (entry.isDirectory() != directory) {
        throw INSTANCE.denied(path + (directory ? " is a file" : " is a folder"));
      }
      if (directory && !listChildren(entry).isEmpty()) {
        throw new RequestException(null, path + " is not empty");
      }
      if (!DocumentsContract.deleteDocument(resolver, entry.getDocumentUri())) {
        throw INSTANCE.denied("cannot remove " + path);
      }
      times.edit().remove(timeKey(entry)).apply();
    }

    public final void rename(String path, String to, boolean replace) throws RequestException, FileNotFoundException {
      SharedEntry sourceParent = (SharedEntry) parentAndName(path).getFirst();
      SharedEntry source = resolve(path);
      if (source == null) {
        throw INSTANCE.missing(path);
      }
      Pair pair = parentAndName(to);
      SharedEntry targetParent = (SharedEntry) pair.getFirst();
      String name = (String) pair.getSecond();
      if (!targetParent.getTreeUri().equals(sourceParent.getTreeUri())) {
        throw INSTANCE.denied(path + " and " + to + " are in different shared folders");
      }
      SharedEntry existing = findChild(targetParent, name);
      if (existing != null) {
        if (!replace || existing.isDirectory()) {
          throw new RequestException(null, to + " already exists");
        }
        // a rename onto its own path keeps the file
        if (!existing.getDocumentUri().equals(source.getDocumentUri())) {
          DocumentsContract.deleteDocument(resolver, existing.getDocumentUri());
        }
      }
      String storedTime = times.getString(timeKey(source), null);
      Uri uri = source.getDocumentUri();
      if (!targetParent.getDocumentId().equals(sourceParent.getDocumentId())) {
        // The provider supports moving the document itself
        if ((source.getFlags() & DocumentsContract.Document.FLAG_SUPPORTS_MOVE) != 0) {
          uri = DocumentsContract.moveDocument(resolver, uri, sourceParent.getDocumentUri(),
            targetParent.getDocumentUri());
        } else {
          uri = moveByCopy(source, targetParent);
        }
        if (uri == null) {
          throw INSTANCE.denied("cannot move " + path);
        }
      }
      Uri treeUri = source.getTreeUri();
      String documentId = DocumentsContract.getDocumentId(uri);
      if (!queryEntry(treeUri, documentId).getDisplayName().equals(name)) {
        Uri renamed = DocumentsContract.renameDocument(resolver, uri, name);
        if (renamed != null) {
          uri = renamed;
        }
      }
      times.edit().remove(timeKey(source)).apply();
      if (storedTime != null) {
        String movedId = DocumentsContract.getDocumentId(uri);
        SharedEntry moved = queryEntry(source.getTreeUri(), movedId);
        times.edit().putString(timeKey(moved), storedTime).apply();
      }
    }

    public final JSONObject stat(String path) throws RequestException, JSONException {
      SharedEntry entry = resolve(path);
      if (entry == null) {
        return toJson("/", null);
      }
      return toJson((String) CollectionsKt.last(segments(path)), entry);
    }

    // Stores the time with the provider's time and size it applies to.
    public final void touch(String path, long mtime) throws RequestException {
      SharedEntry entry = resolve(path);
      if (entry == null || entry.isDirectory()) {
        return;
      }
      times.edit().putString(timeKey(entry), mtime + ":" + entry.getLastModified() + ":" + entry.getSize()).apply();
    }

    public final void write(String path, DataInputStream body) throws RequestException, IOException {
      Pair pair = parentAndName(path);
      SharedEntry parent = (SharedEntry) pair.getFirst();
      String name = (String) pair.getSecond();
      SharedEntry existing = findChild(parent, name);
      if (existing != null && existing.isDirectory()) {
        throw INSTANCE.denied(path + " is a folder");
      }
      Uri uri = existing != null ? existing.getDocumentUri() : createDocument(parent, name, "application/octet-stream");
      try {
        OutputStream stream = openOutput(uri);
        try {
          INSTANCE.readChunks(body, stream);
        } catch (Throwable th) {
          CloseableKt.closeFinally(stream, th);
          throw th;
        }
        CloseableKt.closeFinally(stream, null);
      } catch (Exception e) {
        // a file created for this write is removed again
        if (existing == null) {
          DocumentsContract.deleteDocument(resolver, uri);
        }
        throw e;
      }
    }
  }

}
