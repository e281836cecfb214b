/*
 * Handles file attachments over REST, leaving storage to AttachmentService. Uploads go through a
 * writer from createAttachmentWriter and are stored either as temporary attachments, which a later
 * convert call turns into regular ones, or as embedded images. An embedded image's returned link
 * points at the image route of this same resource. Downloads go through an AttachmentReader that
 * supplies both the stored file and its entity. Every download gets private cache control, and the
 * image route also adds headers that limit how browsers treat the content.
 */
package com.briledex.testmanager.service.rest.privateapi;

import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.briledex.testmanager.model.activeobjects.AttachmentEntity;
import com.briledex.testmanager.model.mapper.EntityMapper;
import com.briledex.testmanager.service.attachment.AttachmentReader;
import com.briledex.testmanager.service.attachment.AttachmentService;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.tika.Tika;

@Path("/attachment")
public class AttachmentRestService {

    private final AttachmentService attachmentService;

    public AttachmentRestService(AttachmentService attachmentService) {
        this.attachmentService = attachmentService;
    }

    @POST
    @Path("/temporary")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.APPLICATION_JSON})
    public Response createTemporaryAttachment(@MultipartFormParam("file") FilePart filePart)
            throws IOException {
        // Only the part's name and stream are passed, not its content type. persistTemporary
        // stores the file as a temporary attachment, and EntityMapper turns the entity into a
        // field map for the JSON reply.
        AttachmentEntity attachmentEntity = attachmentService.createAttachmentWriter(filePart.getName(), filePart.getInputStream())
                .persistTemporary();
        return Response.ok(new EntityMapper().mapFields(attachmentEntity)).build();
    }

    @POST
    @Path("/embeddedimage")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces({MediaType.APPLICATION_JSON})
    public Response createEmbeddedImage(@MultipartFormParam("file") FilePart filePart) throws IOException {
        // Unlike the temporary upload, this passes the content type on to the writer and calls
        // persist with null.
        AttachmentEntity attachmentEntity = attachmentService.createAttachmentWriter(filePart.getName(),
                filePart.getInputStream(), filePart.getContentType()).persist(null);
        // The relative link ends in attachment/image/ plus the new id, which matches the
        // /image/{id} route of downloadImage below, so the image is fetched back through this
        // class.
        String imageUrl = "../rest/tests/1.0/attachment/image/" + attachmentEntity.getID();
        return Response.ok(new HashMap<String, String>() {{
            put("link", imageUrl);
        }}).build();
    }

    @POST
    @Path("/convert")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response convertTemporaryAttachment(List<Map<String, Object>> temporaryAttachments)
            {
        attachmentService.convertTemporaryAttachments(temporaryAttachments);
        return Response.ok().build();
    }

    @POST
    @Path("/clone/{projectId}")
    @Consumes({MediaType.APPLICATION_JSON})
    @Produces({MediaType.APPLICATION_JSON})
    public Response cloneAttachment(List<Integer> attachmentIds,
                                    @PathParam("projectId") int projectId) {
        Map<Integer, Integer> integerIntegerMap = attachmentService.cloneAttachments(attachmentIds, projectId);
        return Response.ok(integerIntegerMap).build();
    }

    @GET
    @Path("/{id}")
    @Produces({MediaType.APPLICATION_OCTET_STREAM})
    public Response downloadAttachment(@PathParam("id") int id) {
        AttachmentReader attachmentReader = attachmentService.createAttachmentReader(id);
        File file = attachmentReader.getAttachmentFile();
        // The File is the response entity, so the JAX-RS runtime streams its bytes as the body.
        Response.ResponseBuilder response = Response.ok(file);

        CacheControl cacheControl = new CacheControl();
        // Private cache control lets the browser cache the file but tells shared caches not to
        // store it.
        cacheControl.setPrivate(true);

        // The stored entity name is placed between double quotes as the download file name.
        return response.header("Content-Disposition",
                "attachment; filename=\"" + attachmentReader.getEntity().getName() + "\"")
                .cacheControl(cacheControl)
                .build();
    }
    
    @GET
    @Path("/image/{id}")
    public Response downloadImage(@PathParam("id") int id) throws IOException {
        AttachmentReader attachmentReader = attachmentService.createAttachmentReader(id);
        File file = attachmentReader.getAttachmentFile();
        Response.ResponseBuilder response = Response.ok(file);

        CacheControl cacheControl = new CacheControl();
        cacheControl.setPrivate(true);

        // Tika inspects the stored file. Any detected type that does not start with image/ is
        // replaced by application/octet-stream and sent with Content-Disposition attachment, so
        // browsers download the file instead of showing it.
        String mediaType = new Tika().detect(file);
        if (!mediaType.startsWith("image/")) {
            mediaType = MediaType.APPLICATION_OCTET_STREAM;
            response.header("Content-Disposition", "attachment");
        }

        // nosniff tells browsers to keep the type set below instead of guessing another one, and
        // the sandbox policy restricts what the content can do if a browser renders it.
        return response.cacheControl(cacheControl)
                .header("X-Content-Type-Options", "nosniff")
                .header("Content-Security-Policy", "sandbox")
                .type(mediaType)
                .build();
    }

    @DELETE
    @Path("/{id}")
    public Response deleteAttachment(@PathParam("id") int id) {
        attachmentService.deleteAttachment(id);
        return Response.ok().build();
    }
}
