/*
 * Test endpoint whose GET at path fail always throws IllegalStateException("broken").
 */
package org.zennoren.cloud.forwarder.rest.resources;

import javax.ws.rs.GET;
import javax.ws.rs.Path;

@Path("fail")
public class FailingResource {

    @GET
    public String fail() {
        throw new IllegalStateException("broken");
    }
}
