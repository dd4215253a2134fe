/*
 * In-memory AuUserData for the example: four fixed users keyed by username. The tests depend on
 * their role strings, for example dave holding both auditor and guest.
 */
package cn.lantetec.au.example;

import cn.lantetec.au.AuUserData;

import io.jsonwebtoken.Claims;

import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

/**
 * 内存中的用户.
 */
@Component
public class ExampleUserData implements AuUserData<User> {
    private final Map<String, User> users = Stream.of(
            new User(1L, "alice", "alice-pw", "user"),
            new User(2L, "bob", "bob-pw", "admin,user"),
            new User(3L, "carol", "carol-pw", "auditor"),
            new User(4L, "dave", "dave-pw", "auditor,guest")
    ).collect(Collectors.toMap(User::getUsername, Function.identity()));

    @Override
    public User getUser(Object userId, String username, Claims claims) {
        // Looks up by username only and ignores userId and claims, so a token naming an unknown
        // user yields null.
        return users.get(username);
    }

    @Override
    public User login(String username, String password) {
        User user = users.get(username);
        // An unknown name and a wrong password both give null.
        return user != null && user.getPassword().equals(password) ? user : null;
    }
}
