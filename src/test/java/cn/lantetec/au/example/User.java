/*
 * Example user, extending UserContext. role holds several roles joined by commas, for example
 * admin,user.
 */
package cn.lantetec.au.example;

import cn.lantetec.au.UserContext;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@AllArgsConstructor
public class User extends UserContext {
    private Long id;
    private String username;
    private String password;
    private String role;
}
