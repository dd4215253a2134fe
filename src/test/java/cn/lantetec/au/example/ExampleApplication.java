/*
 * Starts the example. @SpringBootApplication scans this package, which brings in both controllers
 * and ExampleUserData.
 */
package cn.lantetec.au.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例应用：库由自动配置引入，本包只有应用自己的部分.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
