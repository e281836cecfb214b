/*
 * Stand-in host (not part of the plug-in): reads multipart/form-data bodies for the plug-in's
 * REST resources, as the host's REST framework does: a MultipartForm entity parameter, and
 * parameters annotated with @MultipartFormParam("name").
 */
package host;

import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartForm;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.server.impl.inject.AbstractHttpContextInjectable;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

public class Multipart {

    private static final String PARSED = Multipart.class.getName() + ".form";

    /** A parsed multipart body. */
    public static class Form implements MultipartForm {
        private final List<FileItem> items;

        Form(List<FileItem> items) {
            this.items = items;
        }

        @Override
        public FilePart getFilePart(String field) {
            for (FileItem item : items) {
                if (item.getFieldName().equals(field)) {
                    return new Part(item);
                }
            }
            return null;
        }
    }

    /** One part of the body. */
    public static class Part implements FilePart {
        private final FileItem item;

        Part(FileItem item) {
            this.item = item;
        }

        @Override
        public String getName() {
            return item.getName();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return item.getInputStream();
        }

        @Override
        public String getContentType() {
            return item.getContentType();
        }
    }

    static Form parse(String contentType, InputStream body) {
        try {
            // The whole body is read into memory with no size limit here, while the host's REST
            // framework applies its multipart configuration's maximum sizes.
            byte[] bytes = body.readAllBytes();
            UploadContext context = new UploadContext() {
                @Override
                public long contentLength() {
                    return bytes.length;
                }

                @Override
                public String getCharacterEncoding() {
                    // The encoding is fixed to UTF-8 in this stub, whatever charset the request
                    // declares.
                    return "UTF-8";
                }

                @Override
                public String getContentType() {
                    return contentType;
                }

                @Override
                public int getContentLength() {
                    return bytes.length;
                }

                @Override
                public InputStream getInputStream() {
                    return new ByteArrayInputStream(bytes);
                }
            };
            return new Form(new FileUpload(new DiskFileItemFactory()).parseRequest(context));
        } catch (IOException | FileUploadException e) {
            throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
        }
    }

    static Form formOf(HttpContext context) {
        Form form = (Form) context.getProperties().get(PARSED);
        if (form == null) {
            String contentType = context.getRequest().getHeaderValue("Content-Type");
            form = parse(contentType, context.getRequest().getEntity(InputStream.class));
            context.getProperties().put(PARSED, form);
        }
        return form;
    }

    /** Reads a MultipartForm entity parameter. */
    @Provider
    public static class FormReader implements MessageBodyReader<MultipartForm> {
        @Override
        public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
            return MultipartForm.class.isAssignableFrom(type);
        }

        @Override
        public MultipartForm readFrom(Class<MultipartForm> type, Type genericType, Annotation[] annotations,
                                      MediaType mediaType, MultivaluedMap<String, String> headers, InputStream entity) {
            return parse(headers.getFirst("Content-Type"), entity);
        }
    }

    /** Fills parameters annotated with @MultipartFormParam. */
    @Provider
    public static class ParamInjector implements InjectableProvider<MultipartFormParam, Type> {
        @Override
        public ComponentScope getScope() {
            return ComponentScope.PerRequest;
        }

        @Override
        public Injectable<?> getInjectable(ComponentContext componentContext, MultipartFormParam param, Type type) {
            return new AbstractHttpContextInjectable<Object>() {
                @Override
                public Object getValue(HttpContext context) {
                    return formOf(context).getFilePart(param.value());
                }
            };
        }
    }
}
