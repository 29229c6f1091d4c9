/*
 * Creates a tree of naturalreader subdirectories under the directory returned by
 * NaturalReaderUtil.getExternalStorageDirectory, and keeps the root, input, download,
 * exception-log and html ones in fields that the other methods read. Callers must call init once
 * with a Context before getInstance. Text goes in through three save methods, which append a
 * dot-terminated line to a file in the input directory, and through log, which appends to an
 * exception log. It comes back out through the loadFile overloads, which read a whole file, and
 * getSummaryFromFile, which reads its first 50 bytes. Missing files and I/O errors are printed and
 * swallowed, so callers get null or an unwritten file instead of an exception.
 */
package com.talnerio.naturalreader.Utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.text.TextUtils;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Creates the app's directories on external storage and reads and writes its text files.
 */

public class FileManager extends ContextWrapper {
    public static final String TAG = "FileManager";

    private static FileManager sInstance;
    private WebView mwebview;
    private Context context;
    private String finalstr;
    private File mtempDir;

    private String filename;

    /**
     * Only the first call builds the instance; later calls ignore their Context and return that
     * same object.
     */
    public static FileManager init(Context context) {
        if (sInstance == null) {
            sInstance = new FileManager(context);
        }
        return sInstance;
    }

    /**
     * Throws until init has run, so code that may run first must call init itself.
     */
    public static FileManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("You must init first");
        }

        return sInstance;
    }
    private String line;
    private String line1;

    /**
     * ensureCacheDir runs before context is assigned, which works because ensureCacheDir never
     * reads it.
     */
    public FileManager(Context base) {
        super(base);
        ensureCacheDir();

        context = base;

    }

    /**
     * If the external storage directory is null, or an exception stops this method partway, the
     * directory fields after that point stay null and later methods that use them will fail.
     */
    public void ensureCacheDir() {
        try {
            File dir = NaturalReaderUtil.getExternalStorageDirectory();
            if (dir != null) {
                File rootFileDir = new File(dir, FILE_ROOT_DIR);
                if (!rootFileDir.exists()) {
                    rootFileDir.mkdirs();
                }
                mRootFileDir = rootFileDir;

                File offline = new File(dir, OFFLINE_TEMP_DIR);
                if (!offline.exists()) {
                    offline.mkdirs();
                }
                mOfflineDownload = offline;

                File exceptionLogDir = new File(dir, FILE_EXCEPTION_LOG);
                if (!exceptionLogDir.exists()) {
                    exceptionLogDir.mkdirs();
                }

                mExceptionLogDir = exceptionLogDir;

                File mInputRootFile = new File(dir, FILE_INPUT_DIR);
                if (!mInputRootFile.exists()) {
                    mInputRootFile.mkdirs();
                }
                mInputDir = mInputRootFile;

                File mhtmlfile = new File(dir,FILE_HTML_DIR);
                if (!mhtmlfile.exists())
                {
                    mhtmlfile.mkdirs();
                }

                mhtmlDir = mhtmlfile;

                File mtemp = new File(dir,FILE_TEMP_DIR);
                if (!mtemp.exists())
                {
                    mtemp.mkdirs();
                }

                mtempDir = mtemp;
                // The voice and wav directories are created here but not kept in any field.
                File mvoice = new File(dir,FILE_VOICE_DIR);
                if (!mvoice.exists())
                {
                    mvoice.mkdirs();
                }

                File mwavDir = new File(dir,FILE_WAV_DIR);
                if (!mwavDir.exists())
                {
                    mwavDir.mkdirs();
                }

                // FILE_TEMP_DIR ends with a slash, so this path points at a file inside the temp
                // directory, and that file is deleted on each construction.
                File f = new File(dir,FILE_TEMP_DIR+"Welcome to NaturalReader text-to-speech software"+".txt");
                if (f.exists())
                {
                    f.delete();
                }

            }
        } catch (Exception e) {
            LogUtil.e(TAG, e.getMessage());
        }
    }
    public File getmInputDir() {
        return mInputDir;
    }

    /**
     * Names the file from the key's hash code as eight lowercase hex digits, so "a" (hash 97)
     * gives "00000061.cache" and a negative hash such as -1 gives "ffffffff.cache". Two keys with
     * the same hash share one file. An empty or null key yields null.
     */
    public File getCacheFile(String key) {
        File result = null;
        if (!TextUtils.isEmpty(key)) {
            result = new File(mRootFileDir, String.format("%08x.cache", key.hashCode()));
        }
        return result;
    }

    public boolean isCacheFileValid(File cache) {
        return cache != null && cache.exists() && isCacheFileValidInternal(cache);
    }

    /**
     * A path that exists but is not a regular file, such as a directory, is deleted and reported
     * as invalid.
     */
    private boolean isCacheFileValidInternal(File cache) {
        boolean goodCache = cache.isFile();
        if (!goodCache) {
            cache.delete();
        }
        return goodCache;
    }

    /**
     * The URL is only a cache key, and nothing is fetched. The result is null if the key is empty
     * or the cache file does not exist.
     */
    public String loadCacheFromUrl(String url) {
        String s = null;
        File file = getCacheFile(url);
        if (file != null) {
            s = loadFile(file);
        }
        return s;
    }

    public File getOfflineTempDir() {
        return mOfflineDownload;
    }

    public void setOfflineTempDir(File mOfflineTempDir) {
        this.mOfflineDownload = mOfflineTempDir;
    }

    /**
     * Returns null when the file cannot be opened. Otherwise the stream is closed by
     * inputStream2String.
     */
    public String loadFile(File data) {
        String s = null;
        InputStream inf = null;
        try {
            inf = new FileInputStream(data);
            s = inputStream2String(inf);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return s;
    }

    public String loadFile(String fileUrl) {
        String s = null;
        InputStream inf = null;
        try {
            inf = new FileInputStream(new File(fileUrl));
            s = inputStream2String(inf);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * The caller's stream is read to its end and closed by inputStream2String.
     */
    public String loadFile(InputStream is) {
        String s = null;
        try {
            s = inputStream2String(is);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Set by ensureCacheDir and null if it could not resolve the external storage directory.
     */
    private File mRootFileDir;
    private File mExceptionLogDir;
    private File mInputDir;
    private File mOfflineDownload;
    private File mhtmlDir;
    /**
     * Each path is relative to the external storage directory and ends with a slash, so every
     * other directory sits inside FILE_ROOT_DIR.
     */
    public static final String FILE_ROOT_DIR = "naturalreader/";
    public static final String FILE_EXCEPTION_LOG = "naturalreader/exception/";
    public static final String FILE_INPUT_DIR = "naturalreader/input/";
    public static final String OFFLINE_TEMP_DIR = "naturalreader/download/";
    public static final String FILE_HTML_DIR = "naturalreader/html/";
    public static final String FILE_TEMP_DIR = "naturalreader/temp/";
    public static final String FILE_VOICE_DIR = "naturalreader/voice/";
    public static final String FILE_WAV_DIR = "naturalreader/wav/";
    public static final String FILE_WEBPAGE_DIR = "naturalreader/webpage/";

    // Reads the whole stream line by line, each line followed by "\n", then closes it
     String inputStream2String(InputStream is) {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuffer buffer = new StringBuffer();
        String line = "";
        try {

            // readLine drops each line terminator, so "a\r\nb" comes back as "a\nb\n", with line
            // endings normalized and a trailing newline added.
            while ((line = in.readLine()) != null) {
                buffer.append(line);
                buffer.append("\n");
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }

    // Reads at most MaxLength bytes from the stream
     String inputStream2String(InputStream is, int MaxLength) {
        // One read call fills at most MaxLength bytes. The bytes read are then turned into a
        // String with the platform charset.
        StringBuffer buffer = new StringBuffer();
        byte[] bytes = new byte[MaxLength];

        try {
            // read returns -1 at end of stream, so Math.max turns an empty file into an empty
            // string.
            int n = is.read(bytes);
            buffer.append(new String(bytes, 0, Math.max(n, 0)));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buffer.toString();
    }

    /**
     * Returns the first 50 bytes of the file, at most, as text. The result is null if the file
     * cannot be opened and empty for an empty file.
     */
    public String getSummaryFromFile(String mFilePath) {

        String sum = null;
        InputStream inf = null;
        try {
            inf = new FileInputStream(new File(mFilePath));
            sum = inputStream2String(inf, 50);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return sum;
    }

    public String getSummaryFromFile(File file) {

        String sum = null;
        InputStream inf = null;
        try {
            inf = new FileInputStream(file);
            sum = inputStream2String(inf, 50);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return sum;
    }

    /**
     * Returns an empty list when the input directory does not exist.
     */
    public List<File> listInputFiles() {
        List<File> res = new ArrayList<File>();
        if (mInputDir.exists()) {
            File[] files = mInputDir.listFiles();
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File file, File file2) {
                    // Sorts newest first: if file was modified at 100 and file2 at 200, diff is
                    // -100, the comparator returns 1, and the older file goes after the newer one.
                    long diff = file.lastModified() - file2.lastModified();
                    if (diff < 0) {
                        return 1;
                    } else if (diff == 0) {
                        return 0;
                    } else {
                        return -1;
                    }
                }

                @Override
                public boolean equals(Object o) {
                    return true;

                }
            });
            for (File f : files) {
                res.add(f);
            }

        }
        return res;

    }

    /**
     * Case-insensitive, so "PDF" and "pdf" both return true, while null and "" return false.
     */
    boolean isPDF(String ext) {
        return ext != null && !"".equals(ext) && "pdf".equalsIgnoreCase(ext);
    }

    /**
     * Holds the name picked by the last saveWebFile or saveInputFile call, or null before either
     * has run. saveDownloadFile does not change it.
     */
    public String getFilename() {
        return filename;
    }

    public void saveWebFile(String data)
    {
        FileOutputStream fos = null;

        OutputStreamWriter osr = null;
        try {
            // A null data throws here inside the try, is caught below and printed, and no file is
            // written.
            if (!data.endsWith(".")) {
                data += ".";
            }
            StringBuilder filename =  new StringBuilder();
            // The name depends only on the current time string, and the file is opened in append
            // mode, so two saves that get the same getNowTime value add to the same file.
            filename.append("Web_").append(NaturalReaderUtil.getNowTime()).append(".txt");
            this.filename = filename.toString();
            File file = new File(mInputDir, filename.toString());
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }

            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file, true);
            osr = new OutputStreamWriter(fos);
            // Each save appends one line ending in CRLF, while inputStream2String later reads
            // lines back ending in a plain newline.
            osr.write(data + "\r\n");
            osr.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (osr != null) {
                try {
                    osr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }
    public void saveInputFile(String data) {
        FileOutputStream fos = null;

        OutputStreamWriter osr = null;
        try {
            if (!data.endsWith(".")) {
                data += ".";
            }
            String filename = null;
            // The name comes from the dot-terminated text. "Hello world" becomes "Hello world.",
            // which is 12 characters, so the else branch strips the added dot and gives "Hello
            // world_<time>.txt". Longer text keeps only its first 29 characters, and empty input
            // becomes "." and gives "_<time>.txt".
            if (data.length()>29)
            {
                 filename = data.substring(0, 29) + "_" + NaturalReaderUtil.getNowTime() + ".txt";
            }
            else
            {
                filename = data.substring(0,data.length()-1)+"_"+ NaturalReaderUtil.getNowTime()+".txt";
            }
            this.filename = filename;
            File file = new File(mInputDir, filename);
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }

            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file, true);
            osr = new OutputStreamWriter(fos);
            osr.write(data + "\r\n");
            osr.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (osr != null) {
                try {
                    osr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }
    /**
     * filename is taken as given and resolved against the input directory. Because the file is
     * opened in append mode, saving twice under one name adds a second line instead of replacing
     * the first.
     */
    public void saveDownloadFile(String data,String filename) {
        FileOutputStream fos = null;

        OutputStreamWriter osr = null;
        try {
            if (!data.endsWith(".")) {
                data += ".";
            }
            File file = new File(mInputDir, filename);
            File parentFile = file.getParentFile();
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }

            if (!file.exists()) {
                file.createNewFile();
            }
            fos = new FileOutputStream(file, true);
            osr = new OutputStreamWriter(fos);
            osr.write(data + "\r\n");
            osr.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (osr != null) {
                try {
                    osr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }
    /**
     * Appends each entry as one CRLF-terminated line to a single "Exception log.txt" in the
     * exception directory, creating the directory and file on first use.
     */
    public void log(String data) {
        FileOutputStream fos = null;

        OutputStreamWriter osr = null;
        try {
            File f = new File(mExceptionLogDir, "Exception log.txt");
            File p = f.getParentFile();
            if (!p.exists()) {
                p.mkdirs();
            }

            if (!f.exists()) {
                f.createNewFile();
            }
            fos = new FileOutputStream(f, true);
            osr = new OutputStreamWriter(fos);
            osr.write(data + "\r\n");
            osr.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (osr != null) {
                try {
                    osr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

    }

    /**
     * getCacheFile puts cache files directly in mRootFileDir, and the input, download, html and
     * other subdirectories also sit inside that same directory.
     */
    public void cleanCache() {
        FileSystemUtil.cleanDir(mRootFileDir);
    }
    /**
     * The path is used exactly as given, and the result is whatever FileSystemUtil.deleteFile
     * returns.
     */
    public boolean deleteInputFile(String path)
    {
        File file = new File(path);
        return FileSystemUtil.deleteFile(file);
    }


}
