package cn.prirolix.swap.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Example host app: GET / shows Greeting's text and DemoMapper's value, the two things a swap
 * request can change.
 */
@SpringBootApplication
@RestController
public class SwapExampleApplication {

    private final Greeting greeting = new Greeting();
    private final DemoMapper demoMapper;

    public SwapExampleApplication(DemoMapper demoMapper) {
        this.demoMapper = demoMapper;
    }

    @GetMapping("/")
    public String show() {
        return greeting.text() + " " + demoMapper.value();
    }

    public static void main(String[] args) {
        SpringApplication.run(SwapExampleApplication.class, args);
    }
}
