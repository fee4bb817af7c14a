/*
 * A request-mapping handler mapping that leaves all handlers as they are, except the hotSwap
 * method of SwapController, which it mounts under the path set in SwapProperties.
 */
package cn.prirolix.swap.spring;

import java.lang.reflect.Method;

import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

class SwapRequestMappingHandlerMapping extends RequestMappingHandlerMapping {

    private static final String SWAP_METHOD_NAME = "hotSwap";

    private final SwapProperties swapProperties;

    public SwapRequestMappingHandlerMapping(SwapProperties swapProperties) {
        this.swapProperties = swapProperties;
    }

    @Override
    protected RequestMappingInfo getMappingForMethod(Method method, Class<?> handlerType) {
        RequestMappingInfo info = super.getMappingForMethod(method, handlerType);
        // Mount the swap endpoint under the configured path
        if (handlerType == SwapController.class && SWAP_METHOD_NAME.equals(method.getName()) && info != null) {
            // The configured path is combined with the method's own mapping. Because @PostMapping
            // declares no path, the endpoint ends up at the configured path and keeps its POST
            // restriction.
            return RequestMappingInfo.paths(swapProperties.getPath()).build().combine(info);
        }
        return info;
    }

}
