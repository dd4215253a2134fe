/*
 * Integration tests that start the example application on a random port. They call it over HTTP
 * with TestRestTemplate and also call the autowired library beans directly. Most tests log in
 * through /login, which relies on the name-pw passwords of ExampleUserData, then send the token in
 * the authorization header to guarded routes. The checks cover the permission maps, token claims,
 * role guards, @AuUser and @Decrypt injection, key refresh through the Quartz scheduler, and
 * concurrent token creation.
 */
package cn.lantetec.au;

import cn.lantetec.au.core.AuFactory;
import cn.lantetec.au.core.AuKey;
import cn.lantetec.au.core.AuValidate;
import cn.lantetec.au.core.JwtHelper;
import cn.lantetec.au.example.ExampleApplication;
import cn.lantetec.au.example.User;

import io.jsonwebtoken.Claims;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestMethod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs, through the example application on a random port.
 */
@SpringBootTest(classes = ExampleApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AuTest {
    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private AuValidate auValidate;
    @Autowired
    private JwtHelper jwtHelper;
    @Autowired
    private AuFactory auFactory;
    @Autowired
    private AuKey auKey;
    @Autowired
    private Scheduler scheduler;

    @Test
    void startBuildsPermissionMapsFromTheAnnotations() {
        // /admin carries its method role, and /me, which has no @Au, gets the default user role.
        // ReportController's class-level exclude of guest shows up on /report/summary.
        Map<String, Set<String>> get = auValidate.getAuMap().get(RequestMethod.GET);
        assertEquals(Set.of("admin"), get.get("/admin"));
        assertEquals(Set.of("user"), get.get("/me"));
        assertEquals(Set.of("guest"), auValidate.getAuExcludeMap().get(RequestMethod.GET).get("/report/summary"));
    }

    @Test
    void loginIssuesATokenOfTheUserAndRefusesAWrongPassword() {
        // bob's token has his username as subject, his id as userId, and his role string unsplit
        // as role.
        Claims claims = jwtHelper.parseToken(login("bob"));
        assertEquals("bob", claims.getSubject());
        assertEquals(2, claims.get("userId", Integer.class));
        assertEquals("admin,user", claims.get("role"));
        // A password that belongs to another user gives null instead of a user.
        assertNull(auFactory.login(User.class, "bob", "alice-pw"));
    }

    @Test
    void guardPassesTheRightRoleAndRefusesWrongRoleAndNoOrBadToken() {
        assertEquals("admin", get("/admin", login("bob")).getBody());
        // alice has only the user role, so /admin answers 403, as it does for a missing token and
        // for a value that isn't a JWT.
        assertEquals(403, get("/admin", login("alice")).getStatusCodeValue());
        assertEquals(403, get("/admin", null).getStatusCodeValue());
        assertEquals(403, get("/me", "not-a-token").getStatusCodeValue());
    }

    @Test
    void auUserParameterGetsTheCurrentUser() {
        assertEquals("alice user", get("/me", login("alice")).getBody());
    }

    @Test
    void decryptParameterIsDecryptedWithThePublishedKey() throws Exception {
        String publicKey = rest.getForObject("/key", String.class);
        // The same transformation AuKey uses to decrypt, applied with the published X.509 key, so
        // /decrypt can echo back the plaintext.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
        String secret = Base64.getEncoder().encodeToString(cipher.doFinal("top secret".getBytes(StandardCharsets.UTF_8)));
        assertEquals("top secret", rest.postForObject("/decrypt", form("secret", secret), String.class));
    }

    @Test
    void quartzJobRefreshesTheKeyPair() throws Exception {
        String before = auKey.getPublicKey();
        // The job runs on a scheduler thread, so the test polls every 50 ms for up to 10 seconds
        // until the public key changes.
        scheduler.triggerJob(JobKey.jobKey("keyRefreshJob"));
        long deadline = System.currentTimeMillis() + 10_000;
        while (auKey.getPublicKey().equals(before) && System.currentTimeMillis() < deadline) Thread.sleep(50);
        assertNotEquals(before, auKey.getPublicKey());
    }

    @Test
    void errorEndpointRethrowsIntoSpringExceptionHandling() {
        // Without a token this endpoint is expected to answer 500, not 403, which shows the error
        // reaches Spring's own exception handling.
        assertEquals(500, get("/au/filter/perm_error", null).getStatusCodeValue());
    }

    @Test
    void classAndMethodRolesMergeAndExcludedRoleIsRefused() {
        // The class role admin and the method role auditor merge, minus guest. bob (admin) and
        // carol (auditor) pass. dave has auditor but also guest, so he is refused. alice has only
        // user and is refused too. /report/audit has no @Au of its own, so only admin reaches it.
        assertEquals("summary", get("/report/summary", login("bob")).getBody());
        assertEquals("summary", get("/report/summary", login("carol")).getBody());
        assertEquals(403, get("/report/summary", login("dave")).getStatusCodeValue());
        assertEquals(403, get("/report/summary", login("alice")).getStatusCodeValue());
        assertEquals("audit", get("/report/audit", login("bob")).getBody());
        assertEquals(403, get("/report/audit", login("alice")).getStatusCodeValue());
    }

    @Test
    void openFalseAndAuthorityFalseMakeRoutesPublic() {
        // open=false lets /report/notice through with no token. authority=false injects null for
        // an anonymous call and the user when a token is sent.
        assertEquals("notice", get("/report/notice", null).getBody());
        assertEquals("hello guest", get("/report/greeting", null).getBody());
        assertEquals("hello alice", get("/report/greeting", login("alice")).getBody());
    }

    @Test
    void customPropertiesGoIntoTheTokenButBlankUsernameAndClashingKeyAreRefused() {
        // Extra properties from auCustomPropertiesInToken become claims. A blank username, or a
        // key that clashes with the built-in role claim, makes createToken throw
        // IllegalArgumentException.
        assertEquals("sales", jwtHelper.parseToken(jwtHelper.createToken(withCustom("eve", "dept"))).get("dept"));
        assertThrows(IllegalArgumentException.class, () -> jwtHelper.createToken(withCustom(" ", "dept")));
        assertThrows(IllegalArgumentException.class, () -> jwtHelper.createToken(withCustom("eve", "role")));
    }

    @Test
    void tokensCreatedAtOnceEachCarryTheirOwnUser() throws Exception {
        // Builds 400 tokens on 8 threads, and each one must parse back to its own username. Any
        // state shared between concurrent createToken calls would mix up the subjects.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<Boolean>> results = new ArrayList<>();
        for (int i = 0; i < 400; i++) {
            User user = new User((long) i, "user" + i, "pw", "user");
            results.add(pool.submit(() -> jwtHelper.parseToken(jwtHelper.createToken(user)).getSubject().equals(user.getUsername())));
        }
        for (Future<Boolean> result : results) assertTrue(result.get());
        pool.shutdown();
    }

    private String login(String username) {
        // Posts the form login with the name-pw password convention and returns the raw token from
        // the response body.
        return rest.postForObject("/login", form("username", username, "password", username + "-pw"), String.class);
    }

    /**
     * Sends the token unchanged in the authorization header, with no Bearer prefix. A null token
     * means no header at all.
     */
    private ResponseEntity<String> get(String path, String token) {
        HttpHeaders headers = new HttpHeaders();
        if (token != null) headers.set("authorization", token);
        return rest.exchange(path, HttpMethod.GET, new HttpEntity<>(headers), String.class);
    }

    /**
     * Reads arguments as alternating field name and value, so it expects an even count.
     */
    private static MultiValueMap<String, String> form(String... pairs) {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        for (int i = 0; i < pairs.length; i += 2) form.add(pairs[i], pairs[i + 1]);
        return form;
    }

    /**
     * Anonymous User whose token properties hold one entry, key to sales, so a test can pass both
     * an allowed key and a clashing one.
     */
    private static User withCustom(String username, String key) {
        return new User(9L, username, "pw", "user") {
            @Override
            public Map<String, Object> auCustomPropertiesInToken() {
                return Map.of(key, "sales");
            }
        };
    }
}
