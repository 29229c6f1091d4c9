// Stand-in for the xUtils HTTP library: query and body parameters. A body holding a file is sent as
// multipart/form-data, otherwise as application/x-www-form-urlencoded.
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RequestParams {
    private final String charset;
    private final List<String[]> query = new ArrayList<String[]>();
    private final List<Object[]> body = new ArrayList<Object[]>();
    private boolean multipart;

    public RequestParams() {
        this("UTF-8");
    }

    public RequestParams(String charset) {
        this.charset = charset;
    }

    public void addQueryStringParameter(String name, String value) {
        query.add(new String[]{name, value});
    }

    public void addBodyParameter(String name, String value) {
        body.add(new Object[]{name, value, null});
    }

    public void addBodyParameter(String name, File file) {
        addBodyParameter(name, file, "application/octet-stream");
    }

    public void addBodyParameter(String name, File file, String mimeType) {
        body.add(new Object[]{name, file, mimeType});
        multipart = true;
    }

    public String getCharset() {
        return charset;
    }

    public String appendQuery(String url) throws IOException {
        if (query.isEmpty()) return url;
        StringBuilder sb = new StringBuilder(url);
        for (String[] p : query) {
            sb.append(sb.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(p[0], charset)).append('=').append(URLEncoder.encode(p[1] == null ? "" : p[1], charset));
        }
        return sb.toString();
    }

    /** Writes the body to out and returns its content type, or null when there is no body. */
    public String writeBody(ByteArrayOutputStream out) throws IOException {
        if (body.isEmpty()) return null;
        if (!multipart) {
            StringBuilder sb = new StringBuilder();
            for (Object[] p : body) {
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode((String) p[0], charset)).append('=')
                        .append(URLEncoder.encode(p[1] == null ? "" : (String) p[1], charset));
            }
            out.write(sb.toString().getBytes(charset));
            return "application/x-www-form-urlencoded; charset=" + charset;
        }
        String boundary = "----xutils" + System.currentTimeMillis();
        for (Object[] p : body) {
            String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"";
            if (p[1] instanceof File) {
                File file = (File) p[1];
                out.write((head + "; filename=\"" + file.getName() + "\"\r\nContent-Type: " + p[2] + "\r\n\r\n").getBytes(charset));
                InputStream in = new FileInputStream(file);
                try {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
                } finally {
                    in.close();
                }
            } else {
                out.write((head + "\r\nContent-Type: text/plain; charset=" + charset + "\r\n\r\n").getBytes(charset));
                out.write((p[1] == null ? "" : (String) p[1]).getBytes(charset));
            }
            out.write("\r\n".getBytes(charset));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(charset));
        return "multipart/form-data; boundary=" + boundary;
    }
}
