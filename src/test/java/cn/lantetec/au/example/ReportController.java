/*
 * Routes under /report that combine the class-level admin role and guest exclusion with each
 * method's own @Au or @AuUser settings. The tests check the merged result for each user.
 */
package cn.lantetec.au.example;

import cn.lantetec.au.annotation.Au;
import cn.lantetec.au.annotation.AuUser;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 类上的权限与方法上的合并.
 */
@Au(value = "admin", exclude = "guest")
@RestController
@RequestMapping("/report")
public class ReportController {

    @Au("auditor")
    @GetMapping("/summary")
    public String summary() {
        return "summary";
    }

    @Au(open = false)
    @GetMapping("/notice")
    public String notice() {
        return "notice";
    }

    @GetMapping("/greeting")
    public String greeting(@AuUser(authority = false) User user) {
        return "hello " + (user == null ? "guest" : user.getUsername());
    }

    @RequestMapping("/audit")
    public String audit() {
        return "audit";
    }

    /**
     * Literal paths like /summary are more specific than this pattern, so Spring picks them first.
     * Only other segments land here, and they are public.
     */
    @Au(open = false)
    @GetMapping("/{part}")
    public String part(@PathVariable String part) {
        return "part " + part;
    }
}
