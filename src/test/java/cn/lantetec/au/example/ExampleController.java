/*
 * Example endpoints for the library. /login trades a username and password for a JWT, and /me and
 * /admin show user injection and a role guard. /key and /decrypt show the round trip of publishing
 * the public key and then decrypting what clients encrypt with it.
 */
package cn.lantetec.au.example;

import cn.lantetec.au.annotation.Au;
import cn.lantetec.au.annotation.AuUser;
import cn.lantetec.au.annotation.Decrypt;
import cn.lantetec.au.core.AuFactory;
import cn.lantetec.au.core.AuKey;
import cn.lantetec.au.core.JwtHelper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
public class ExampleController {
    @Autowired
    private AuFactory auFactory;
    @Autowired
    private JwtHelper jwtHelper;
    @Autowired
    private AuKey auKey;

    @PostMapping("/login")
    public String login(String username, String password) {
        User user = (User) auFactory.login(User.class, username, password);
        // A wrong name or password gives null, which becomes a 401 with reason login_error.
        if (user == null) throw new ResponseStatusException(HttpStatus.UNAUTHORIZED, "login_error");
        return jwtHelper.createToken(user);
    }

    @GetMapping("/me")
    public String me(@AuUser User user) {
        return user.getUsername() + " " + user.getRole();
    }

    @Au("admin")
    @GetMapping("/admin")
    public String admin() {
        return "admin";
    }

    @GetMapping("/key")
    public String key() {
        return auKey.getPublicKey();
    }

    @PostMapping("/decrypt")
    public String decrypt(@Decrypt String secret) {
        return secret;
    }
}
