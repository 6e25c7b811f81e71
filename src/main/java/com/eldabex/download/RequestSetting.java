/*
 * Answers a device's settings request with no database work beyond the device lookup in execute.
 * The request body and device id go to a static deviceRequest method found by reflection, and its
 * string result is returned as UTF-8 XML. Reflection failures become HttpExceptions named after
 * the exception type.
 */
package com.eldabex.download;

import java.io.Closeable;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RequestSetting
        extends RequestHandler {
    /**
     * Resolved on first use and then cached per instance.
     */
    protected Method deviceRequest = null;

    private static void closeStream(Closeable io) {
        if (io != null) {
            try {
                io.close();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Nothing to do here; execute ignores the false result.
     */
    protected boolean dataBaseProcess(Connection dbcon)
            throws Exception {
        return false;
    }

    protected void processHttpRequest(HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        InputStream inputStream = null;
        try {
            inputStream = request.getInputStream();
            processXmlRequest(getAssignSettingXml(inputStream), "UTF-8");
        } finally {
            // The request body is closed after the XML has been written, and close errors are
            // ignored.
            closeStream(inputStream);
        }
    }

    protected String getAssignSettingXml(InputStream stream)
            throws Exception {
        try {
            if (this.deviceRequest == null) {
                Class<?> terminalSettingActionClass = Class.forName("com.eldabex.struts.action.TerminalSettingAction");
                this.deviceRequest = terminalSettingActionClass.getMethod("deviceRequest", long.class, InputStream.class);
            }

            if (this.deviceRequest == null) {
                return null;
            }

            // Invoked with a null receiver, so the target runs as a static method; a non-String
            // result is treated as null.
            Object returnObject = this.deviceRequest.invoke(null, this.deviceId, stream);
            return (returnObject != null && returnObject instanceof String) ? (String) returnObject : null;
        } catch (ClassNotFoundException e) {
            throw new HttpException("ClassNotFoundException");
        } catch (IllegalArgumentException e) {
            throw new HttpException("IllegalArgumentException");
        } catch (IllegalAccessException e) {
            throw new HttpException("IllegalAccessException");
        } catch (InvocationTargetException e) {
            // Unwraps the exception thrown inside deviceRequest so that its class and message
            // reach the error response and the log.
            Throwable thr = e.getTargetException();
            if (thr != null) {
                throw new HttpException(new StringBuilder().append("InvocationTargetException[").append(thr.getClass().getName()).append("]: ").append(thr.getMessage()).toString());
            }
            throw new HttpException("InvocationTargetException[NULL]: ");
        } catch (SecurityException e) {
            throw new HttpException("SecurityException");
        } catch (NoSuchMethodException e) {
            throw new HttpException("NoSuchMethodException");
        }
    }
}
