/*
 * Holds a string as UTF-8 bytes and serves it as an HTTP request body typed as XML text.
 * getContent and writeTo both give those same bytes, and getContentLength is their count.
 */
package messenger.core.soap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.entity.AbstractHttpEntity;

public class XmlEntity extends AbstractHttpEntity {

  private byte[] data;

  public XmlEntity(String data) {
    try {
      this.data = data.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      // If UTF-8 encoding fails, the body becomes empty and its length 0.
      this.data = new byte[0];
      e.printStackTrace();
    }

    setContentType("text/xml; charset=utf-8");
  }

  public boolean isRepeatable() {
    return false;
  }

  public long getContentLength() {
    return data.length;
  }

  @Override
  public InputStream getContent() throws IOException, IllegalStateException {
    return new ByteArrayInputStream(data);
  }

  public void writeTo(OutputStream output) throws IOException {
    output.write(data);
  }

  public boolean isStreaming() {
    return false;
  }
}
