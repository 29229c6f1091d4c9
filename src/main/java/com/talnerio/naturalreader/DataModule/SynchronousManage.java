/*
 * Uploads local books to a sync server and downloads them back, keeping each book's and image's
 * synStatus and server book id in step with BookList and reporting progress through one
 * SynchronousCallback. Document books go up as one multipart file. Picture books first get a
 * server book id from createbook, then their images are sent one at a time, each success starting
 * the next through getNextImage. Downloads chain over image lists in the same way. All requests
 * run asynchronously through xUtils HttpUtils, and the shared failNum counter limits retries for
 * uploads only.
 */
package com.talnerio.naturalreader.DataModule;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SynchronousManage implements Serializable{

    /**
     * Holder idiom: INSTANCE is built on the first sharedInstance call, and JVM class
     * initialisation makes that creation happen once, even across threads.
     */
    private static class SingletonHolder {
        static final SynchronousManage INSTANCE = new SynchronousManage();
    }

    public static SynchronousManage sharedInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Listener for all progress, finish and book-list events; the HTTP handlers call it without a
     * null check, so it must be set before any upload, download or getSynBookList call.
     */
    public SynchronousCallback synCallback;

    public Integer currentFileIndex = 0;
    public Integer stackSize = 3;
    /**
     * Consecutive network-failure count shared by every upload chain (document, picture book and
     * image); a successful upload resets it to 0, so failures not followed by a success carry over
     * into the next upload's retry budget.
     */
    private Integer failNum = 0;
    public List<Book> tasks = new ArrayList<>();
    /**
     * Books handed out by getCurrentConvertObject; being in this list marks a book as already
     * claimed.
     */
    private List<Book> convertingTasks = new ArrayList<>();

    private SynchronousManage()    {

    }

    public interface SynchronousCallback {
        public void synUploadProgress(Book book, Image image, float progress);
        public void synUploadFinish(Book book,Image image);
        public void synDownloadProgress(Book book, Image image, float progress);
        public void synDownloadFinish(Book book,Image image);
        public void getBookListSuccess(JSONObject result);
    }

    /**
     * Makes deserialization return the singleton instead of a second copy.
     */
    private   Object   readResolve()   {
        return sharedInstance();
    }


    /**
     * Scans tasks from currentFileIndex for the first book still marked "newadd", switches it to
     * "converting", records it in convertingTasks and returns it. Reaching a book already in
     * convertingTasks ends the scan with null, even if later books are new. Example: tasks [A
     * syned, B newadd] with index 0 returns B; if A is already claimed, it returns null.
     */
    public Book getCurrentConvertObject()   {
        Book bookObject = null;

        for (Integer i = currentFileIndex; i < tasks.size(); i++ )   {
            bookObject = tasks.get(i);
            if (convertingTasks.contains(bookObject)) {
                bookObject = null;
                break;
            }
            if (bookObject.synStatus.equals("newadd")) {
                bookObject.synStatus = "converting";
                convertingTasks.add(bookObject);
                return bookObject;
            }
        }

        return null;
    }

    /**
     * Non-picture books are uploaded only while still "newadd"; picture books are passed on in any
     * status because synUploadPicBook skips book creation itself when the book is already "syned".
     */
    public void synUploadAbook(Book book) {
        if (!book.type.equals("pic") && book.synStatus.equals("newadd")) {
            synUploadDocBook(book);
        } else if (book.type.equals("pic")){
            synUploadPicBook(book);
        }
    }

    private void synUploadDocBook(final Book book) {
        // Timeout of 60000 ms given to the HttpUtils constructor; each upload call builds its own
        // client.
        HttpUtils http = new HttpUtils(60000);
        RequestParams params = new RequestParams();
        // Sends only the name after the last slash: "/sdcard/docs/a.pdf" gives "a.pdf"; with no
        // slash, lastIndexOf returns -1 and the whole path is kept.
        String filename = book.localPath.substring(book.localPath.lastIndexOf("/") + 1);
        params.addBodyParameter("name", filename);
        params.addBodyParameter("userid", NrSettings.sharedInstance().userid);
        params.addBodyParameter("docFile", new File(book.localPath));
        params.addBodyParameter("type", book.type);

         http.send(HttpRequest.HttpMethod.POST, "http://api.docsync.example/synchronous/syn/createbook", params, new RequestCallBack<String>() {

            @Override
            public void onStart() {

            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                // Fraction from 0 to 1; the 1.0 factor forces floating-point division, so 512 of
                // 2048 bytes gives 0.25.
                synCallback.synUploadProgress(book, null, (float) (1.0 * current / total));
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject =  new JSONObject(responseInfo.result);
                    // A reply whose rst isn't "OK" resends the whole upload at once without
                    // touching failNum, so this path has no retry limit.
                    if (!jsonObject.getString("rst").equals("OK")) {
                        synUploadDocBook(book);
                    } else {
                        // The server id and new status are stored and persisted before the
                        // listener is told, so the callback sees the updated book.
                        book.urlBookID = jsonObject.getString("bookid");
                        book.synStatus = "syned";
                        failNum = 0;
                        BookList.sharedInstance().updateABook(book);
                        synCallback.synUploadFinish(book,null);
                    }
                } catch (JSONException e) {
                    // Malformed JSON ends the chain here, with no retry and no callback.
                    e.printStackTrace();
                }

            }

            // failNum runs 1, 2, 3 over three resends; the fourth consecutive failure resets it to
            // 0 and drops the book without any callback.
            @Override
            public void onFailure(HttpException error, String msg) {
               // Up to three failures in a row are retried.
               if (++failNum <= 3) synUploadDocBook(book); else failNum = 0;
            }
        });
    }

    private void synUploadPicBook(final Book book) {
        // A picture book that was already created skips createbook and resumes at its first image;
        // images already synced are then skipped along the chain.
        if (book.synStatus.equals("syned")) {
            if (book.getImages().size() != 0) {
                synUploadImage(book,book.getImages().get(0));
            }
        } else {
            HttpUtils http = new HttpUtils(60000);
            RequestParams params = new RequestParams();
            // Unlike document books, the full localPath is sent as the name and no file is
            // attached; this request only creates the server book.
            params.addBodyParameter("name", book.localPath);
            params.addBodyParameter("userid", NrSettings.sharedInstance().userid);
            params.addBodyParameter("type", book.type);

            http.send(HttpRequest.HttpMethod.POST, "http://api.docsync.example/synchronous/syn/createbook", params, new RequestCallBack<String>() {

                @Override
                public void onStart() {

                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        JSONObject jsonObject =  new JSONObject(responseInfo.result);
                        if (!jsonObject.getString("rst").equals("OK")) {
                            synUploadPicBook(book);
                        } else {
                            book.urlBookID = jsonObject.getString("bookid");
                            book.synStatus = "syned";
                            failNum = 0;
                            BookList.sharedInstance().updateABook(book);
                            // Every image gets the new server id and is persisted before any
                            // upload, because synUploadImage sends urlBookID as bid.
                            for (Image imageItem : book.getImages()) {
                                imageItem.urlBookID = book.urlBookID;
                                BookList.sharedInstance().updateAnImage(imageItem);
                            }
                            if (book.getImages().size() != 0) {
                                synUploadImage(book,book.getImages().get(0));
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (++failNum <= 3) synUploadPicBook(book); else failNum = 0;
                }
            });
        }
    }

    /**
     * Returns the image after the first one with the same pageIndex, or null when that match is
     * last or absent. Example: with pages [1,2,3], image page 2 gives page 3 and image page 3
     * gives null.
     */
    private Image getNextImage(final Book book, Image image){
        Image returnImage = null;
        for (int i = 0; i!= book.getImages().size(); i++) {
            if ((image.pageIndex == book.getImages().get(i).pageIndex) && (i+1 < book.getImages().size())) {
                returnImage = book.getImages().get(i + 1);
                break;
            }
        }

        return returnImage;
    }

    private void synUploadImage(final Book book, final Image image) {

        // Images already uploaded are skipped by recursing straight to the next one, so a run of
        // synced images recurses once per image.
        if (image.synStatus.equals("syned")) {
            Image nxtImage = getNextImage(book, image);
            if (nxtImage != null) {
                synUploadImage(book,nxtImage);
            }
        } else {

            HttpUtils http = new HttpUtils(60000);
            RequestParams params = new RequestParams();
            params.addBodyParameter("bid", String.valueOf(book.urlBookID));
            params.addBodyParameter("index", String.valueOf(image.pageIndex));
            params.addBodyParameter("userid", NrSettings.sharedInstance().userid);
            // Sent as a PNG file part whatever the file's extension.
            params.addBodyParameter("picFile", new File(image.imagePath),"image/png");

            http.send(HttpRequest.HttpMethod.POST, "http://api.docsync.example/synchronous/syn/uploadimg", params, new RequestCallBack<String>() {


                @Override
                public void onStart() {

                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    synCallback.synUploadProgress(book, image, (float) (1.0 * current / total));
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        JSONObject jsonObject =  new JSONObject(responseInfo.result);
                        if (!jsonObject.getString("rst").equals("OK")) {
                            synUploadImage(book,image);
                        } else {
                            // Marking and persisting the image before chaining means a later pass
                            // skips it at the status check above.
                            image.synStatus = "syned";
                            failNum = 0;
                            BookList.sharedInstance().updateAnImage(image);
                            synCallback.synUploadFinish(book,image);
                            // Images go up strictly one after another: the next request starts
                            // only from this success handler.
                            Image nxtImage = getNextImage(book, image);
                            if (nxtImage != null) {
                                synUploadImage(book,nxtImage);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if (++failNum <= 3) synUploadImage(book,image); else failNum = 0;
                }
            });
        }
    }

    /**
     * Fetches the user's server book list and hands the whole JSON reply to getBookListSuccess. A
     * non-OK rst and a network failure both resend at once with no limit, and failNum plays no
     * part.
     */
    public void getSynBookList() {
        HttpUtils http = new HttpUtils(60000);
        RequestParams params = new RequestParams();
        params.addBodyParameter("userid", NrSettings.sharedInstance().userid);

        http.send(HttpRequest.HttpMethod.POST, "http://api.docsync.example/synchronous/syn/getbooklist", params, new RequestCallBack<String>() {

            @Override
            public void onStart() {

            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                try {
                    JSONObject jsonObject =  new JSONObject(responseInfo.result);
                    if (!jsonObject.getString("rst").equals("OK")) {
                        getSynBookList();
                    } else {
                        synCallback.getBookListSuccess(jsonObject);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                getSynBookList();
            }
        });
    }


    // download
    public void synDownloadAbook(Book book) {
        // Same routing as upload: document books download only while "newadd", picture books in
        // any status.
        if (!book.type.equals("pic") && book.synStatus.equals("newadd")) {
            synDownloadDocBook(book);
        } else if (book.type.equals("pic")){
            synDownloadPicBook(book);
        }
    }


    private void synDownloadDocBook(final Book book) {

        HttpUtils http = new HttpUtils(60000);
         // Fetches sourcePath into localPath; the two true flags are the xUtils autoResume and
         // autoRename options.
         http.download(book.sourcePath, book.localPath, true,true,new RequestCallBack<File>() {
             @Override
             public void onSuccess(ResponseInfo<File> responseInfo) {
                 book.synStatus = "syned";
                 BookList.sharedInstance().updateABook(book);
                 synCallback.synDownloadFinish(book,null);
             }

             @Override
             public void onLoading(long total, long current, boolean isUploading) {
                 // Download progress goes through synUploadProgress, so listeners get both
                 // directions on that one method.
                 synCallback.synUploadProgress(book, null, (float) (1.0 * current / total));
             }

             @Override
             public void onFailure(HttpException e, String s) {
                 // Retries through synDownloadAbook, which checks type and status again; the book
                 // is still "newadd", so this repeats without a limit.
                 synDownloadAbook(book);
             }
         });
    }


    private void synDownloadPicBook(final Book book) {
        // An empty image list does nothing and fires no callback.
        if (book.getImages().size() != 0){
            synDownloadImage(book, book.getImages().get(0));
        }
    }


    private void synDownloadImage(final Book book, final Image image)   {
        // Mirrors synUploadImage: synced images are skipped and each successful download starts
        // the next, but a failure retries the same image with no limit.
        if (image.synStatus.equals("syned")) {
            Image nxtImage = getNextImage(book, image);
            if (nxtImage != null) {
                synDownloadImage(book,nxtImage);
            }
        } else{
            HttpUtils http = new HttpUtils(60000);
            http.download(image.sourcePath, image.imagePath, true,true,new RequestCallBack<File>() {
                @Override
                public void onSuccess(ResponseInfo<File> responseInfo) {
                    image.synStatus = "syned";
                    BookList.sharedInstance().updateAnImage(image);
                    synCallback.synDownloadFinish(book,image);
                    Image nxtImage = getNextImage(book, image);
                    if (nxtImage != null) {
                        synDownloadImage(book,nxtImage);
                    }
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                    synCallback.synUploadProgress(book, image, (float) (1.0 * current / total));
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    synDownloadImage(book,image);
                }
            });
        }

    }



}
