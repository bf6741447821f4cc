// Stand-in for the outside REST library's class of this name: answers any other exception with
// 500 and a JSON body holding its message.
package org.graylog2.shared.rest.exceptionmappers;

import java.util.Collections;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class AnyExceptionClassMapper implements ExceptionMapper<Exception> {

    @Override
    public Response toResponse(Exception e) {
        return Response.serverError()
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(Collections.singletonMap("message", e.getMessage()))
                .build();
    }
}
