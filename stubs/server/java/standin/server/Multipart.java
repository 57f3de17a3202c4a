/*
 * Stand-in backend (see TulipServer): reads a multipart/form-data body, as the app's HTTP client
 * sends it for photo uploads. Parts with a filename are files; the others are plain fields.
 */
package standin.server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

class Multipart {

    /** Splits body at the boundary named in contentType; fields go to params, files to files. */
    static void parse(String contentType, byte[] body, Map<String, String> params, Map<String, byte[]> files) {
        String boundary = null;
        for (String part : contentType.split(";")) {
            String item = part.trim();
            if (item.startsWith("boundary=")) {
                boundary = item.substring("boundary=".length());
                if (boundary.startsWith("\"") && boundary.endsWith("\"")) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int partStart = start + delimiter.length;
            // "--" right after a delimiter closes the body
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                return;
            }
            partStart = skipLineEnd(body, partStart);
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                return;
            }
            // the line end before the next delimiter belongs to the delimiter
            int partEnd = next;
            if (partEnd >= 2 && body[partEnd - 2] == '\r' && body[partEnd - 1] == '\n') {
                partEnd -= 2;
            } else if (partEnd >= 1 && body[partEnd - 1] == '\n') {
                partEnd -= 1;
            }
            readPart(Arrays.copyOfRange(body, partStart, Math.max(partStart, partEnd)), params, files);
            start = next;
        }
    }

    private static void readPart(byte[] part, Map<String, String> params, Map<String, byte[]> files) {
        int headerEnd = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
        int contentStart = headerEnd + 4;
        if (headerEnd < 0) {
            headerEnd = indexOf(part, "\n\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            contentStart = headerEnd + 2;
        }
        if (headerEnd < 0) {
            return;
        }
        String headers = new String(part, 0, headerEnd, StandardCharsets.UTF_8);
        String name = null;
        boolean isFile = false;
        for (String line : headers.split("\r?\n")) {
            if (!line.toLowerCase().startsWith("content-disposition:")) {
                continue;
            }
            for (String item : line.substring(line.indexOf(':') + 1).split(";")) {
                String[] pair = item.trim().split("=", 2);
                if (pair.length < 2) {
                    continue;
                }
                String value = pair[1].trim();
                if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                    value = value.substring(1, value.length() - 1);
                }
                if (pair[0].equals("name")) {
                    name = value;
                } else if (pair[0].equals("filename")) {
                    isFile = true;
                }
            }
        }
        if (name == null) {
            return;
        }
        byte[] content = Arrays.copyOfRange(part, contentStart, part.length);
        if (isFile) {
            files.put(name, content);
        } else {
            params.put(name, new String(content, StandardCharsets.UTF_8));
        }
    }

    private static int skipLineEnd(byte[] body, int at) {
        if (at < body.length && body[at] == '\r') {
            at++;
        }
        if (at < body.length && body[at] == '\n') {
            at++;
        }
        return at;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
