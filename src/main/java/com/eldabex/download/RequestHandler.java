/*
 * Base class for device-facing HTTP handlers. execute reads and checks the DEV_ID parameter, then
 * fills the subclass's annotated fields from the request. It looks up the device's customer
 * through a pooled connection, runs the subclass's database hook and closes the connection. It
 * then marks the response successful and lets the subclass write the body. Any exception on that
 * path becomes an error status, an error marker header and a line in a daily log file. The pool is
 * static and shared, so initialize must run before the first request.
 */
package com.eldabex.download;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class RequestHandler implements Action, IHttpHandler {

    /**
     * Shared by every handler instance and subclass. It stays null until initialize runs; until
     * then the first database call in execute throws a plain exception, which is answered as 400.
     */
    protected static DataBase dataBase = null;
    /**
     * Response header that carries each request's outcome, holding SUCCESS_VALUE or ERROR_VALUE.
     */
    protected static final String HEADER_NAME = "Tenhz";
    protected static final String SUCCESS_VALUE = "OK";
    protected static final String ERROR_VALUE = "ERROR";

    /**
     * Per-call state that each execute overwrites, so one instance must serve one request at a
     * time. deviceId is set before parseParameters and customerId before dataBaseProcess; both are
     * read by the subclasses' hooks.
     */
    protected HttpServletRequest request = null;
    protected HttpServletResponse response = null;
    protected long deviceId = 0;
    protected int customerId = 0;

    /**
     * A null argument is refused with an exception rather than clearing the pool, and the result
     * is always true.
     */
    public static boolean initialize(DataBase db) {
        if (db == null) {
            throw new IllegalArgumentException("[RequestHandler]: Database cannot null.");
        }
        dataBase = db;
        return true;
    }

    /**
     * The connection pool handed to initialize, for the platform classes the handlers call.
     */
    public static DataBase getDataBase() {
        return dataBase;
    }

    /**
     * Only drops the static reference; the pool is not closed here, and later requests fail as if
     * initialize had never run.
     */
    public static void destroy() {
        if (dataBase != null) {
            dataBase = null;
        }
    }

    public void processRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
        this.execute(request, response);
    }

    /**
     * Returns null in every case; the outcome is reported only through the response and the log.
     */
    public String execute(HttpServletRequest request, HttpServletResponse response) throws Exception {

        // Matched case-insensitively by getParameter, so dev_id also works.
        final String DEVICE_ID = "DEV_ID";

        this.request = request;
        this.response = response;

        String stringDeviceId = null;

        try {
            stringDeviceId = getParameter(this.request, DEVICE_ID);
            if (stringDeviceId == null) {
                throw new HttpException("Invalid request, cannot find device id");
            }

            // A non-numeric value such as 12ab fails here, and the message keeps the raw text so
            // the log shows what the device sent.
            try {
                this.deviceId = Long.parseLong(stringDeviceId);
            } catch (NumberFormatException e) {
                throw new HttpException(new StringBuilder().append("Invalid request, device id[").append(stringDeviceId).append("] format not matched").toString());
            }

            if (this.deviceId == 0) {
                throw new HttpException(new StringBuilder().append("Device id[").append(stringDeviceId).append("] is zero").toString());
            }

            // Runs before a connection is taken, so a missing required parameter fails without
            // touching the database.
            parseParameters();

            Connection dbcon = null;
            try {
                dbcon = dataBase.getDbConnection();
                // A zero result counts as an unknown device, so dataBaseProcess only runs for
                // devices that have a customer.
                this.customerId = DbHandle.readCustomerId(dbcon, this.deviceId);
                if (customerId == 0) {
                    throw new HttpException(new StringBuilder().append("device id[").append(stringDeviceId).append("] not exist").toString());
                }

                // Its boolean result is ignored; only an exception turns the request into an
                // error.
                dataBaseProcess(dbcon);

            } finally {
                try{
	                if (dbcon != null && !dbcon.isClosed()) {
	                    dbcon.close();
	                }
	            }catch(Exception ex1){}
            }

            // The marker header is set before the body is written, because headers cannot change
            // once the subclass's output commits the response.
            this.setSuccess();
            this.processHttpRequest(this.request, this.response);

        } catch (Exception ex) {
        	try{
	            // HttpException carries its own status; any other exception, such as a
	            // NumberFormatException while parsing a value, is answered as 400.
	            int statusCode = (ex instanceof HttpException ) ? ((HttpException)ex).getStatusCode() : HttpServletResponse.SC_BAD_REQUEST;
	            // reset clears headers, including a success marker, and any buffered body. If the
	            // response is already committed it throws, the inner catch skips the rest, and
	            // only the log records the failure.
	            response.reset();
	            this.setError();
	            response.sendError(statusCode, ex.getMessage());
	
        	}catch(Exception ex1){}

            this.log(ex.getMessage());
        }

        return null;
    }

    /**
     * Hook called with an open connection once deviceId and customerId are known; execute closes
     * the connection afterwards.
     */
    protected abstract boolean dataBaseProcess(Connection dbcon) throws Exception;

    /**
     * Hook that writes the body after the success header is set; the connection is already closed
     * by then.
     */
    protected abstract void processHttpRequest(HttpServletRequest request, HttpServletResponse response) throws Exception;

    /**
     * Fills every field annotated with Parameter in the runtime class and each superclass below
     * Object, subclass fields first. A missing, badly encoded or unparseable value aborts only
     * when must is set; otherwise the field keeps its prior value. Field types other than String,
     * boolean and the numeric primitives or their wrappers are left untouched.
     */
    public void parseParameters() throws HttpException {

        if (this.request == null) {
            throw new IllegalArgumentException("Request is null");
        }
 
        Class<?> typeClass = this.getClass();
        while (typeClass != null && !typeClass.equals(Object.class)) {

            Field[] fields = typeClass.getDeclaredFields();
            for (Field field : fields) {

                Parameter parameter = field.getAnnotation(Parameter.class);
                if (parameter == null) {
                    continue;
                }

                String name = parameter.name();
                // An empty annotation name falls back to the Java field name.
                if (name == null || name.length() == 0) {
                    name = field.getName();
                }

                String value = getParameter(this.request, name);
                if (value == null) {
                    if (parameter.must()) {
                        throw new HttpException(new StringBuilder().append("Invalid request, cannot find [").append(name).append("]").toString());
                    } else {
                        continue;
                    }
                }

                // The value's ISO-8859-1 bytes are reinterpreted in the annotated charset, so
                // UTF-8 text for é that arrived as Ã© becomes é again. Empty values skip this
                // step.
                if (value.length() > 0) {
                    String encoding = parameter.encoding();
                    if (encoding != null && encoding.length() > 0) {
                        try {
                            value = new String(value.getBytes("ISO-8859-1"), encoding);
                        } catch (UnsupportedEncodingException e) {
                            // For an optional parameter the undecoded value is kept and conversion
                            // continues.
                            if (parameter.must()) {
                                throw new HttpException(new StringBuilder().append("server error, invalid parameter encoding[").append(encoding).append("]").toString());
                            }
                        }
                    }
                }

                Class<?> fieldClass = field.getType();
                try {
                    field.setAccessible(true);
                    if (fieldClass.equals(String.class)) {
                        field.set(this, value);
                    } else if (fieldClass.equals(Boolean.class) || fieldClass.equals(boolean.class)) {
                        // parseBoolean never throws: only true, in any letter case, gives true,
                        // and anything else, including empty, gives false.
                        field.set(this, Boolean.parseBoolean(value));
                    } else if (fieldClass.equals(Byte.class) || fieldClass.equals(byte.class)) {
                        field.set(this, Byte.parseByte(value));
                    } else if (fieldClass.equals(Short.class) || fieldClass.equals(short.class)) {
                        field.set(this, Short.parseShort(value));
                    } else if (fieldClass.equals(Integer.class) || fieldClass.equals(int.class)) {
                        field.set(this, Integer.parseInt(value));
                    } else if (fieldClass.equals(Long.class) || fieldClass.equals(long.class)) {
                        field.set(this, Long.parseLong(value));
                    } else if (fieldClass.equals(Float.class) || fieldClass.equals(float.class)) {
                        field.set(this, Float.parseFloat(value));
                    } else if (fieldClass.equals(Double.class) || fieldClass.equals(double.class)) {
                        field.set(this, Double.parseDouble(value));
                    }

                } catch (Exception ex) {
                    // Reached for parse failures such as an empty string for a number; an optional
                    // field simply keeps its value.
                    String message = new StringBuilder("[").append(ex.getClass().getSimpleName()).append("]request parameter[")
                            .append(name).append("] value[").append(value).append("]")
                            .append("format maybe invalid: ").append(ex.getMessage()).toString();
                    if (parameter.must()) {
                        throw new HttpException(message, ex);
                    }
                }
            }

            typeClass = typeClass.getSuperclass();
        }
    }

    /**
     * Scans all parameter names with a case-insensitive match and returns the first match's value,
     * or null when none matches.
     */
    protected String getParameter(HttpServletRequest request, String name) {

        Enumeration<?> enumeration = request.getParameterNames();
        String parameterName;
        while (enumeration.hasMoreElements()) {
            parameterName = (String) enumeration.nextElement();
            if (name.equalsIgnoreCase(parameterName)) {
                return request.getParameter(parameterName);
            }
        }

        return null;
    }

    /**
     * Streams a file as application/octet-stream and uses only the start of a Range header. For
     * example, a 1000-byte file with Range bytes=200-499 gives offset 200. That sends 800 bytes
     * with status 206 and Content-Range bytes 200-999/1000.
     */
    protected void processFileRequest(String filepath) throws IOException, HttpException {

        long offset = 0;
        long size = 0;

        File file = new File(filepath);
        if (!file.exists()) {
            throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, new StringBuilder().append("Cannot find file: ").append(filepath).toString());
        }

        size = file.length();

        String range = request.getHeader("Range");
        if (range != null) {
            String strOffset = range.replace("bytes=", "");
            int dashIndex = strOffset.indexOf('-');
            // The string is cut only at a dash after at least one character, so bytes=-500 keeps
            // -500 and gives a negative offset, which takes the non-partial branch.
            if (dashIndex > 0) {
                strOffset = strOffset.substring(0, dashIndex);
            }
            strOffset = strOffset.trim();
            if (strOffset != null) {
                // A non-numeric start throws NumberFormatException, which execute answers as 400.
                offset = Long.parseLong(strOffset);
            }
        }

        if (offset > 0) {
            if (offset > size) {
                throw new HttpException(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE, new StringBuilder().append("Invalid offset=").append(offset).append(" rang=").append(range).toString());
            }

            size = size - offset;
            response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
            response.addHeader("Content-Length", Long.toString(size));
            response.addHeader("Content-Range", new StringBuilder().append("bytes ").append(Long.toString(offset)).append("-").append(Long.toString(offset + size - 1)).append("/").append(Long.toString(offset + size)).toString());
        } else {
            response.addHeader("Content-Length", Long.toString(size));
        }
        response.setContentType("application/octet-stream");

        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        response.setDateHeader("Expires", 0);

        FileInputStream fileStream = null;
        ServletOutputStream stream = null;

        int data_size = 0;
        long send_len = 0;
        int len = 0;
        // The buffer is allocated once, sized to the first chunk, min(remaining, 1 MiB). Later
        // chunks never exceed it because the remaining count only shrinks: a 2.5 MiB file goes out
        // as 1, 1 and 0.5 MiB through one 1 MiB array.
        int BUF_SIZE = 1024 * 1024;
        byte[] buf = null;

        try {
            fileStream = new FileInputStream(file);
            stream = response.getOutputStream();
            fileStream.skip(offset);

            while (send_len < size) {
                data_size = (int) ((size - send_len) < BUF_SIZE ? (size - send_len) : BUF_SIZE);
                if (buf == null) {
                    buf = new byte[data_size];
                }

                // read may return fewer bytes than asked, so this loops until the chunk is full.
                // Reaching end of file first, for example on a file shrunk while sending, ends the
                // transfer with an HttpException.
                for (int read_len = 0; read_len < data_size;) {
                    len = fileStream.read(buf, read_len, data_size - read_len);
                    if (len <= 0) {
                        throw new HttpException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, new StringBuilder().append("read file failed(").append(len).append("): ").append(filepath).toString());
                    }
                    read_len += len;
                }

                stream.write(buf, 0, data_size);
                stream.flush();

                send_len += data_size;
            }

        } finally {
            // Both streams are closed whatever happened, and close errors are ignored so they
            // cannot mask a read failure.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                }
                stream = null;
            }
            if (fileStream != null) {
                try {
                    fileStream.close();
                } catch (IOException ex) {
                }
                fileStream = null;
            }
            if (buf != null) {
                buf = null;
                System.gc();
            }
        }
    }

    /**
     * The content type is set first because it must precede the body.
     */
    protected void processXmlRequest(String xml, String encoding) throws IOException, UnsupportedEncodingException {
        this.response.setContentType("text/xml");
        this.processStringRequest(xml, encoding);
    }

    /**
     * Writes the whole text as one byte array and closes the output stream, so nothing more can be
     * written to this response afterwards. Without an encoding the bytes are UTF-8 and no charset
     * is declared on the response.
     */
    protected void processStringRequest(String text, String encoding) throws IOException, UnsupportedEncodingException {
        ServletOutputStream stream = null;
        try {
            this.response.setHeader("Cache-Control", "no-cache");
            this.response.setHeader("Pragma", "no-cache");
            this.response.setDateHeader("Expires", 0);

            stream = this.response.getOutputStream();
            byte[] data = null;
            if (encoding != null && encoding.length() > 0) {
                this.response.setCharacterEncoding(encoding);
                data = text.getBytes(encoding);
            } else {
                data = text.getBytes("UTF-8");
            }

            stream.write(data);

        } finally {
            try {
                if (stream != null) {
                    stream.close();
                    stream = null;
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Replaces the header if already present, so the response carries one marker with the latest
     * outcome; setError does the same with ERROR_VALUE.
     */
    protected void setSuccess() {
        if (this.response.containsHeader(HEADER_NAME)) {
            this.response.setHeader(HEADER_NAME, SUCCESS_VALUE);
        } else {
            this.response.addHeader(HEADER_NAME, SUCCESS_VALUE);
        }
    }

    protected void setError() {
        if (this.response.containsHeader(HEADER_NAME)) {
            this.response.setHeader(HEADER_NAME, ERROR_VALUE);
        } else {
            this.response.addHeader(HEADER_NAME, ERROR_VALUE);
        }
    }

    /**
     * Name of the concrete handler class, such as UploadPlayLog, used as the module tag in log
     * lines.
     */
    protected String getModulName() {
        return this.getClass().getSimpleName();
    }

    /**
     * Appends one line per message to a daily file under the web application's log directory. Null
     * or empty messages are dropped, and every failure is swallowed so logging never throws.
     */
    protected void log(String msg) {
        if (msg == null || msg.length() == 0) {
            return;
        }
        
        FileWriter fileWriter = null;
        try {
            String dir = request.getRealPath("log");
            String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
            String time = new SimpleDateFormat("HH:mm:ss").format(new Date());
            // The file name joins dowload_debug, the yyyyMMdd date and .txt, with a backslash in
            // front as the separator.
            String path = new StringBuilder().append(dir).append("\\dowload_debug").append(date).append(".txt").toString();

            File file = new File(path);
            if (!file.exists()) {
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }
                file.createNewFile();
            }

            // The prefix holds time, handler name and device id in hex, e.g.
            // [HH:mm:ss][UploadPlayLog][0xFF]: for device 255.
            String prefix = new StringBuilder().append("[").append(time).append("][").append(this.getModulName()).append("][").append(String.format("0x%X", this.deviceId)).append("]:").toString();
            String log = new StringBuilder().append(prefix).append(msg).append("\r\n").toString();
            fileWriter = new FileWriter(file, true);
            fileWriter.write(log);

        } catch (Exception ex) {
        } finally {
            try {
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (Exception e) {
            }
        }
    }
}
