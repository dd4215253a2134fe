/*
 * Builds, at startup, a table of which roles may reach each request mapping, and then checks each
 * request's roles against that table. setApplicationContext reads every Spring MVC handler method
 * and the @Au annotations on controllers and methods. It fills auMap with required roles and
 * auExcludeMap with forbidden roles, both keyed by HTTP method and prefixed path pattern. validate
 * picks the most specific pattern that matches the URI. It lets the request through when the
 * required set holds the any-permission value or shares a role with the caller, unless a forbidden
 * role matches first. The maps must be filled before validate is called.
 */
package cn.lantetec.au.core;

import cn.lantetec.au.annotation.Au;
import cn.lantetec.au.annotation.AuUser;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.MethodParameter;
import org.springframework.util.AntPathMatcher;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.handler.AbstractHandlerMethodMapping;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;

public class AuValidate implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(AuValidate.class);
    private final AuConfig auConfig;
    private final AntPathMatcher antPathMatcher = new AntPathMatcher("/");
    /**
     * Maps HTTP method to prefixed path pattern to role set. After initialisation every
     * RequestMethod has an entry, possibly empty.
     */
    private final Map<RequestMethod, Map<String, Set<String>>> auMap = new HashMap<>();
    /**
     * Same shape as auMap, holding refused roles taken from the exclude attribute.
     */
    private final Map<RequestMethod, Map<String, Set<String>>> auExcludeMap = new HashMap<>();

    public Map<RequestMethod, Map<String, Set<String>>> getAuMap() {
        return auMap;
    }

    public Map<RequestMethod, Map<String, Set<String>>> getAuExcludeMap() {
        return auExcludeMap;
    }

    public AuValidate(AuConfig auConfig) {
        this.auConfig = auConfig;
    }

    public boolean validate(HttpServletRequest request) {
        // The caller's roles are taken from the any-permission value alone.
        return validate(request, auConfig.getAnyPermDefault());
    }

    public boolean validate(HttpServletRequest request, String role) {
        // The role claim may join several roles with the configured separator, which String.split
        // treats as a regular expression. Unlike toRoleSet, the parts are not trimmed, so with ","
        // the claim "admin, user" gives "admin" and " user".
        return validate(request, Arrays.asList(role.split(auConfig.getPermSeparator())));
    }

    public boolean validate(HttpServletRequest request, List<String> roles) {
        String forbidPermDefault = auConfig.getForbidPermDefault();
        String anyPermDefault = auConfig.getAnyPermDefault();

        String uri = request.getRequestURI();
        String ip = request.getRemoteAddr();
        // Enum.valueOf throws IllegalArgumentException for a method name that is not a
        // RequestMethod constant.
        RequestMethod method = RequestMethod.valueOf(request.getMethod());
        // Defaults for when no pattern matches: any-permission is required, so an unmatched URI
        // passes.
        Set<String> requireRoles = new HashSet<>(Collections.singletonList(anyPermDefault));
        Set<String> forbidRoles = new HashSet<>(Collections.singletonList(forbidPermDefault));

        // Of several matching patterns the most specific wins, as in Spring MVC's own matching.
        Comparator<String> specificity = antPathMatcher.getPatternComparator(uri);
        String matched = null;
        // auMap has an entry for every RequestMethod once initMap has run, so this lookup is
        // non-null.
        for (Map.Entry<String, Set<String>> entry : auMap.get(method).entrySet()) {
            if (antPathMatcher.match(entry.getKey(), uri) && (matched == null || specificity.compare(entry.getKey(), matched) < 0)) {
                matched = entry.getKey();
                requireRoles = entry.getValue();
                // auExcludeMap is built from the same handler mappings and reaches its final put
                // for each of them, so it has an entry for this pattern.
                forbidRoles = auExcludeMap.get(method).get(entry.getKey());
            }
        }
        // An open route passes before any forbid check, so exclusions cannot narrow it.
        if (requireRoles.contains(anyPermDefault)) {
            logs("success", uri, method, ip, roles, requireRoles, forbidRoles);
            return true;
        }
        // The any-permission value in the forbid set refuses everyone.
        if (forbidRoles.contains(anyPermDefault)) {
            logs("forbid", uri, method, ip, roles, requireRoles, forbidRoles);
            return false;
        }
        // Only a direct caller of this overload can pass null; both String overloads always build
        // a list.
        if (roles == null) {
            roles = Collections.singletonList(anyPermDefault);
        }
        // Forbidden roles are checked before required ones, so a caller holding both kinds is
        // refused.
        if (hasRole(forbidRoles, roles)) {
            logs("forbid", uri, method, ip, roles, requireRoles, forbidRoles);
            return false;
        }
        if (hasRole(requireRoles, roles)) {
            logs("success", uri, method, ip, roles, requireRoles, forbidRoles);
            return true;
        }
        logs("forbid", uri, method, ip, roles, requireRoles, forbidRoles);
        return false;
    }

    /**
     * True when the two collections share at least one role; null on either side counts as no
     * match.
     */
    private boolean hasRole(Set<String> sourceRoles, List<String> targetRoles) {
        if (sourceRoles == null) {
            return false;
        }
        if (targetRoles == null) {
            return false;
        }
        return sourceRoles.stream().anyMatch(targetRoles::contains);
    }

    private void logs(String status, String uri, RequestMethod method, String ip, List<String> roles, Set<String> requireRoles, Set<String> forbidRoles) {
        log.info("!! {} !!  Request uri: [{}], method: [{}], ip: [{}], role: {} requireRoles: {} forbidRoles: {}", status, uri, method, ip, roles, requireRoles, forbidRoles);
    }

    @SneakyThrows
    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Reads the handlers registered in Spring MVC's request-mapping handler mapping once, at
        // startup.
        AbstractHandlerMethodMapping<RequestMappingInfo> methodMapping = (AbstractHandlerMethodMapping<RequestMappingInfo>) applicationContext.getBean("requestMappingHandlerMapping");
        Map<RequestMappingInfo, HandlerMethod> handlerMethods = methodMapping.getHandlerMethods();
        Map<String, Object> beansWithAnnotation = applicationContext.getBeansWithAnnotation(Au.class);

        // The same routine fills both maps. For auMap it reads @Au value with auAccessPermDefault
        // as the fallback; for auExcludeMap it reads exclude with forbidPermDefault as the
        // fallback. index tells initMap which of the two it is filling.
        initMap(auMap, beansWithAnnotation, handlerMethods, Au.class.getMethod("value"), auConfig.getAuAccessPermDefault(), 0);
        initMap(auExcludeMap, beansWithAnnotation, handlerMethods, Au.class.getMethod("exclude"), auConfig.getForbidPermDefault(), 1);
        log.info("init auMap =>\n {}", AuUtil.beautifulJson(auMap));
        log.info("init auExcludeMap =>\n {}", AuUtil.beautifulJson(auExcludeMap));
    }

    @SneakyThrows
    private void initMap(Map<RequestMethod, Map<String, Set<String>>> map, Map<String, Object> beansWithAnnotation, Map<RequestMappingInfo, HandlerMethod> handlerMethods, Method targetMethod, String defaultPerm, int index) {
        // Every RequestMethod gets a map, so validate's lookup by method always finds one.
        for (RequestMethod value : RequestMethod.values()) {
            map.put(value, new HashMap<>());
        }

        // 获取对应的@Au注解的方法调用，获取对应的属性
        HashMap<String, String[]> classAuMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : beansWithAnnotation.entrySet()) {
            Class<?> aClass = AopUtils.getTargetClass(entry.getValue());
            Au au = aClass.getAnnotation(Au.class);

            // Reads value or exclude reflectively through targetMethod, so one loop serves both
            // maps.
            String[] strings = (String[]) targetMethod.invoke(au);

            // 如果没有属性就按照默认配置
            if (strings.length == 0) {
                // An empty attribute with no usable default leaves the class out, so its methods
                // get no class-level roles. Every stored array is non-empty.
                if (defaultPerm == null || defaultPerm.equals("")) continue;
                classAuMap.put(aClass.getName(), new String[]{defaultPerm});
                continue;
            }
            classAuMap.put(aClass.getName(), strings);
        }

        outer:
        for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : handlerMethods.entrySet()) {
            Set<RequestMethod> methods = entry.getKey().getMethodsCondition().getMethods();
            // A mapping that names no method answers every method but OPTIONS, which Spring MVC
            // answers itself.
            if (methods.isEmpty()) methods = EnumSet.complementOf(EnumSet.of(RequestMethod.OPTIONS));
            Set<String> patternValues = entry.getKey().getPatternValues();

            //取方法注解
            Au au = entry.getValue().getMethodAnnotation(Au.class);

            // index = 0 是 auMap
            if (index == 0 && au != null) {
                // For auMap, a method whose @Au has open equal to false is given the
                // any-permission value outright. This replaces any earlier entry, and class and
                // parameter rules are skipped for it.
                if (!au.open()) {
                    foreachMethodAndPatternPathPut(methods, patternValues, map, toRoleSet(auConfig.getAnyPermDefault()));
                    continue;
                }
            }

            // 取类注解
            String[] classAu = classAuMap.get(entry.getValue().getBeanType().getName());

            if (classAu != null) {
                // Class roles go in first, and method roles are merged into the same set at the
                // end, so the two accumulate.
                foreachMethodAndPatternPathPutOrUpdate(methods, patternValues, map, toRoleSet(classAu));
            }

            boolean userRequired = false;
            // Only the auMap pass inspects @AuUser parameters.
            if (index == 0) {
                MethodParameter[] methodParameters = entry.getValue().getMethodParameters();
                for (MethodParameter methodParameter : methodParameters) {
                    Annotation[] parameterAnnotations = methodParameter.getParameterAnnotations();
                    for (Annotation parameterAnnotation : parameterAnnotations) {
                        if (parameterAnnotation.annotationType().equals(AuUser.class)) {
                            AuUser auUser = (AuUser) parameterAnnotation;
                            // With authority, auAccessPermDefault joins the required roles and the
                            // route counts as needing a user. Without it, the route is opened to
                            // everyone, replacing earlier roles, and nothing more is added.
                            if (auUser.authority()) {
                                foreachMethodAndPatternPathPutOrUpdate(methods, patternValues, map, toRoleSet(auConfig.getAuAccessPermDefault()));
                                userRequired = true;
                            } else {
                                foreachMethodAndPatternPathPut(methods, patternValues, map, toRoleSet(auConfig.getAnyPermDefault()));
                                continue outer;
                            }
                            break;
                        }
                    }
                }
            }

            Set<String> auList = new HashSet<>();

            if (au == null) {
                // In the auMap pass, with no method @Au and no authority @AuUser, a class without
                // stored roles makes the route open, and a class with roles adds nothing more. In
                // every other case without a method @Au, including each auExcludeMap pass, the
                // forbid default is added when it is set.
                if (index == 0 && !userRequired) {
                    // 类注解的权限为空，或者没有权限 直接设置为anyPerm
                    if (classAu != null && classAu.length == 0) auList = toRoleSet(auConfig.getAnyPermDefault());
                    if (classAu == null) auList = toRoleSet(auConfig.getAnyPermDefault());
                } else if (auConfig.getForbidPermDefault() != null && !auConfig.getForbidPermDefault().equals("")) {
                    auList = toRoleSet(auConfig.getForbidPermDefault());
                }
            } else {
                String[] strings = (String[]) targetMethod.invoke(au);
                // An empty method attribute falls back to the default. With no usable default, the
                // empty array yields an empty set.
                if (strings.length == 0 && defaultPerm != null && !defaultPerm.equals("")) {
                    // 注解的权限为空，使用默认权限
                    auList = toRoleSet(defaultPerm);
                } else {
                    auList = toRoleSet(strings);
                }
            }
            // Reached for every mapping in the auExcludeMap pass, so each mapped pattern has an
            // exclude entry, empty or not.
            foreachMethodAndPatternPathPutOrUpdate(methods, patternValues, map, auList);
        }
    }

    /**
     * Splits each entry on the separator and trims the parts. For example, {"admin, user",
     * "guest"} with "," gives {admin, user, guest}.
     */
    private HashSet<String> toRoleSet(String[] value) {
        HashSet<String> strings = new HashSet<>();
        for (String s : value) {
            String[] split = s.split(auConfig.getPermSeparator());
            for (String s1 : split) {
                strings.add(s1.trim());
            }
        }
        return strings;
    }

    private HashSet<String> toRoleSet(String value) {
        String[] split = value.split(auConfig.getPermSeparator());
        return toRoleSet(split);
    }

    /**
     * Overwrites any roles already stored for the path, storing the same set instance under every
     * method and pattern given.
     */
    private void foreachMethodAndPatternPathPut(Set<RequestMethod> methods, Set<String> patternValues, Map<RequestMethod, Map<String, Set<String>>> map, Set<String> list) {
        for (RequestMethod method : methods) {
            for (String patternValue : patternValues) {
                map.get(method).put(auConfig.getPrefix() + patternValue, list);
            }
        }
    }

    /**
     * Creates the entry when it is absent; otherwise merges into the stored set in place. The key
     * is the configured prefix plus the mapping pattern, the same keys that put uses.
     */
    private void foreachMethodAndPatternPathPutOrUpdate(Set<RequestMethod> methods, Set<String> patternValues, Map<RequestMethod, Map<String, Set<String>>> map, Set<String> list) {
        for (RequestMethod method : methods) {
            for (String patternValue : patternValues) {
                Set<String> strings = map.get(method).get(auConfig.getPrefix() + patternValue);
                if (strings == null) map.get(method).put(auConfig.getPrefix() + patternValue, list);
                else strings.addAll(list);
            }
        }
    }
}
