/*
 * Sends a SOAP request as an HTTPS POST over a new TLS connection for each call. It returns the
 * response as bytes or as a file saved in the cache, or it hands the stream to a SoapProcessor.
 * sendRequest builds the HTTP settings, checks the server certificate and host name, runs the
 * request through the HttpCore executor, and ungzips the body when needed. A 400 or 500 fault
 * reaches only a processor. Other failures are searched for a preferred host, and the request is
 * retried there through the message's redirect URL. Any exception yields null.
 */
package messenger.core.soap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import messenger.core.impl.MsnCache;
import messenger.core.util.StringUtils;
import messenger.core.util.XmlUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.impl.DefaultHttpClientConnection;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;
import org.apache.http.protocol.RequestConnControl;
import org.apache.http.protocol.RequestContent;
import org.apache.http.protocol.RequestExpectContinue;
import org.apache.http.protocol.RequestTargetHost;
import org.apache.http.protocol.RequestUserAgent;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SoapRequest {

  private static final String TAG = "SoapRequest";

  private static SoapRequest soapRequest = null;

  /**
   * Created on first call; the class has no instance state, and each request builds its own
   * connection.
   */
  public static SoapRequest getInstance() {
    if (soapRequest == null) {
      soapRequest = new SoapRequest();
    }

    return soapRequest;
  }

  public byte[] getResponseToByte(SoapMessage action) {
    return (byte[]) sendRequest(action, RequestMode.BYTE_ARRAY);
  }

  public File getResponseToFile(SoapMessage action, MsnCache cache, String name) {
    return (File) sendRequest(action, RequestMode.FILE, cache, name);
  }

  public Boolean getResponseToProcessor(SoapMessage action, SoapProcessor soapProcessor) {
    Boolean success = (Boolean) sendRequest(action, RequestMode.SOAP_PROCESSOR, soapProcessor);

    // A null from a failed request is reported as false.
    return success != null ? success.booleanValue() : false;
  }

  /**
   * data depends on mode: FILE takes a cache and a file name, SOAP_PROCESSOR takes a processor,
   * and BYTE_ARRAY takes nothing.
   */
  private Object sendRequest(SoapMessage soapAction, RequestMode mode, Object... data) {
    String body = soapAction.getRequest();
    String address = null;
    // A redirect URL stored by an earlier retry wins over the default address, and later calls
    // with the same message reuse it.
    if(soapAction.getRedirectUrl() != null) {
      address = soapAction.getRedirectUrl();
    }
    else {
      address = soapAction.getSoapAddress();
    }
    String soapActionHeader = soapAction.getSoapAction();

    DefaultHttpClientConnection conn = new DefaultHttpClientConnection();

    HttpEntity responseEntity = null;
    try {
      HttpParams params = null;
      BasicHttpProcessor httpproc = null;

      URL url = new URL(address);
      if (params == null) {
        params = new BasicHttpParams();
        // HTTP/1.1 with UTF-8, and no Expect-continue, so the body goes out without waiting for a
        // 100 reply.
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUserAgent(params, "MSN Explorer/9.0 (MSN 8.0; TmstmpExt)");
        HttpProtocolParams.setUseExpectContinue(params, false);

        httpproc = new BasicHttpProcessor();
        httpproc.addInterceptor(new RequestContent());
        httpproc.addInterceptor(new RequestTargetHost());
        httpproc.addInterceptor(new RequestConnControl());
        httpproc.addInterceptor(new RequestUserAgent());
        httpproc.addInterceptor(new RequestExpectContinue());
      }

      HttpRequestExecutor httpexecutor = new HttpRequestExecutor();
      HttpContext context = new BasicHttpContext(null);
      // Port 443 and https are used whatever port or scheme address names; only its host and path
      // are taken.
      HttpHost host = new HttpHost(url.getHost(), 443, "https");

      context.setAttribute(ExecutionContext.HTTP_CONNECTION, conn);
      context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, host);

      // The connection was just created, so a TLS socket is opened here. Default trust managers
      // check the certificate chain during startHandshake, and the default hostname verifier then
      // checks the name.
      if (!conn.isOpen()) {
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        // Default trust managers: the server certificate is validated
        sslContext.init(null, null, null);
        SSLSocketFactory factory = sslContext.getSocketFactory();

        SSLSocket socket = (SSLSocket) factory.createSocket(host.getHostName(), host.getPort());
        socket.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host.getHostName(), socket.getSession())) {
          try {
            socket.close();
          } catch (Exception ignored) {
          }
          // The exception reaches the catch below, so the call returns null.
          throw new SSLPeerUnverifiedException("Host name does not match certificate: " + host.getHostName());
        }
        conn.bind(socket, params);
      }

      // Only the URL path is sent as the request target; any query part of address is left out.
      BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("POST", url.getPath());
      request.setEntity(new XmlEntity(body));
      context.setAttribute(ExecutionContext.HTTP_REQUEST, request);

      request.setParams(params);
      if (soapActionHeader != null) {
        request.addHeader("SOAPAction", soapActionHeader);
      }
      request.addHeader("Host", url.getHost());
      request.addHeader("Accept", "text/*");
      // Because gzip is accepted, the body below may need a GZIPInputStream.
      request.addHeader("Accept-Encoding", "gzip");

      // Request_Start
      httpexecutor.preProcess(request, httpproc, context);
      HttpResponse response = httpexecutor.execute(request, conn, context);
      httpexecutor.postProcess(response, httpproc, context);
      // Request_End

      int responseCode = response.getStatusLine().getStatusCode();
      responseEntity = response.getEntity();

      Header encoding = responseEntity != null ? responseEntity.getContentEncoding() : null;
      InputStream input = null;

      if (responseEntity != null) {
        // The Content-Encoding header alone decides whether to decompress.
        if (encoding != null && "gzip".equalsIgnoreCase(encoding.getValue())) {
          input = new GZIPInputStream(responseEntity.getContent());
        } else {
          input = responseEntity.getContent();
        }
      }

      Object result = null;
      if (responseCode != 200) {
        byte[] errorResult = StringUtils.getBytes(input);

        // A 400 or 500 body goes only to a processor, and the result is FALSE; the other modes get
        // null.
        if (responseCode == 500 || responseCode == 400) {
          if (mode == RequestMode.SOAP_PROCESSOR) {
            SoapProcessor processor = (SoapProcessor) data[0];

            processor.processInput(new ByteArrayInputStream(errorResult));
            result = Boolean.FALSE;
          }
        } else {
          // Other non-200 replies are searched for an AddressBook ServiceHeader naming a
          // PreferredHostName. A different host leads to one more attempt there, and the retries
          // stop once the header names the host just used.
          Document doc = XmlUtils.createDocumentFromBuffer(errorResult);

          if (doc != null) {
            Element serviceHeader =
                XmlUtils.locateElement(doc.getDocumentElement(), "ServiceHeader", "xmlns",
                    "http://www.msn.com/webservices/AddressBook");
            if (serviceHeader != null) {
              Element preferredHostName = XmlUtils.findChild(serviceHeader, "PreferredHostName");

              String phn = XmlUtils.getText(preferredHostName);
              // A name containing "proxy" has it changed to "local" before the comparison, so
              // "xproxy.host" becomes "xlocal.host".
              if (phn != null && phn.contains("proxy")) {
                phn = phn.replace("proxy", "local");
              }
              if (phn != null) {
                String oldHost = new URL(address).getHost();
                if (!oldHost.equals(phn)) {
                  // String.replace swaps every occurrence of the old host text in address,
                  // including any inside the path.
                  String newHostUrl = address.replace(oldHost, phn);

                  soapAction.setRedirectUrl(newHostUrl);
                  result = sendRequest(soapAction, mode, data);
                }
              }
            }
          }
        }
      }

      if (responseCode == 200 && result == null && input != null) {
        // On success, FILE returns the saved file, SOAP_PROCESSOR returns TRUE after the processor
        // has read the stream, and BYTE_ARRAY returns the whole body.
        switch (mode) {
          case FILE: {
            MsnCache cache = (MsnCache) data[0];
            String name = (String) data[1];
            result = cache.saveLogFile(name, input);
            break;
          }
          case SOAP_PROCESSOR: {
            SoapProcessor processor = (SoapProcessor) data[0];

            processor.processInput(input);
            result = Boolean.TRUE;
            break;
          }
          case BYTE_ARRAY: {
            result = StringUtils.getBytes(input);
            break;
          }
        }
      }

      if (input != null) {
        try {
          input.close();
        } catch (Exception ignored) {
        }
      }

      // Null for a 200 without a body, or for a non-200 reply that was neither handed to a
      // processor nor retried.
      return result;
    }
    catch(Exception e){
      // A printed exception becomes null, which getResponseToProcessor reports as false.
      e.printStackTrace();
      return null;
    }
    finally {
      // Runs on every path: leftover content is consumed and the connection closed, after a
      // recursive retry has closed its own.
      if (responseEntity != null) {
        try {
          responseEntity.consumeContent();
        } catch (Exception ignored) {
        }
      }

      try {
        conn.close();
      } catch (Exception ignored) {
      }
    }
  }

  /**
   * Chooses the result type and the layout of data in sendRequest.
   */
  private enum RequestMode {
    FILE,
    SOAP_PROCESSOR,
    BYTE_ARRAY
  }
}
