/*
 * Spring Boot auto-configuration, active only in web applications, that registers the hot-swap
 * controller as a bean and supplies a custom request-mapping handler mapping through
 * WebMvcRegistrations. Both get the same bound SwapProperties, and the controller also gets the
 * application's SqlSession. The handler mapping is what places the controller's endpoint under the
 * configured path.
 */
package cn.prirolix.swap.spring;

import org.apache.ibatis.session.SqlSession;
import org.springframework.boot.autoconfigure.AutoConfigureOrder;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.web.servlet.WebMvcRegistrations;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@Configuration(proxyBeanMethods = false)
@ConditionalOnWebApplication
@AutoConfigureOrder(Ordered.HIGHEST_PRECEDENCE)
@EnableConfigurationProperties({SwapProperties.class})
public class SwapControllerAutoConfiguration implements WebMvcRegistrations {

    private final SwapProperties swapProperties;
    private final SqlSession sqlSession;

    public SwapControllerAutoConfiguration(SwapProperties swapProperties, SqlSession sqlSession) {
        this.swapProperties = swapProperties;
        this.sqlSession = sqlSession;
    }

    @Override
    public RequestMappingHandlerMapping getRequestMappingHandlerMapping() {
        // Spring MVC uses this returned mapping in place of its default
        // RequestMappingHandlerMapping, so the path rewrite for the swap endpoint applies across
        // the whole application.
        return new SwapRequestMappingHandlerMapping(swapProperties);
    }


    // The bean is given the controller's fully qualified class name as its explicit name.
    @Bean(name = "cn.prirolix.swap.spring.SwapController")
    SwapController patchController() {
        return new SwapController(swapProperties, sqlSession);
    }


}
