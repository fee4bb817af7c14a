package cn.prirolix.swap.example;

/**
 * The class to swap: a changed copy, compiled with javac, replaces text()'s body.
 */
public class Greeting {

    public String text() {
        return "hello";
    }
}
