// Stand-in for the outside REST library's class of this name: answers with the exception's own
// status and a JSON body holding its message.
package org.graylog2.shared.rest.exceptionmappers;

import java.util.Collections;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class WebApplicationExceptionMapper implements ExceptionMapper<WebApplicationException> {

    @Override
    public Response toResponse(WebApplicationException e) {
        return Response.status(e.getResponse().getStatus())
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(Collections.singletonMap("message", e.getMessage()))
                .build();
    }
}
