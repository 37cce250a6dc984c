/*
 * Lets a per-user language cookie override the client's language preference for each request that
 * passes through this filter. doFilter builds the expected cookie name from the session's user
 * name. It checks the first cookie with that name against a fixed list of supported codes and, if
 * the code is accepted, wraps the request. The wrapper puts the chosen language ahead of the
 * client's own preferences in the Accept-Language header and in getLocale and getLocales, so
 * downstream code sees it first.
 */
package com.ibm.storage.csm.gui.servlet;

import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

public class LocaleFilter implements Filter {

    private Logger logs = LoggerFactory.getLogger("ServletLogger", LocaleFilter.class);

    public void init(FilterConfig filterConfig) throws ServletException {
        logs.info("init()", "entry");
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException,
            ServletException {
        HttpServletRequest r = (HttpServletRequest) request;
        Cookie[] cookies = r.getCookies();

        if (cookies != null) {
            // getSession(false) returns null instead of creating a session, so requests without a
            // session look only for the plain PREF_LANG cookie.
            HttpSession session = r.getSession(false);

            String cookieName = "PREF_LANG";

            if (session != null) {
                String username = (String) session.getAttribute("j_username");
                // For user name "admin" the cookie looked for is PREF_LANG_admin; with no session,
                // or no j_username attribute, it stays PREF_LANG.
                cookieName += (username != null) ? "_" + username : "";
            }

            for (Cookie cookie : cookies) {
                // Only the first cookie whose name matches and whose value passes validate is
                // used; a matching cookie with a rejected value is skipped and the loop keeps
                // looking.
                if (cookie.getName().equals(cookieName) && validate(cookie.getValue())) {
                    LocaleHeaderHttpServletRequestWrapper requestWrapper = new LocaleHeaderHttpServletRequestWrapper(r);
                    requestWrapper.setLanguage(cookie.getValue());
                    request = requestWrapper;
                    break;
                }
            }
        }

        // If no cookie qualified, the original request is passed on unchanged.
        chain.doFilter(request, response);
    }

    /**
     * Accepts only the listed language codes, matched exactly and case-sensitively; "DEFAULT" and
     * any other value return false, so no override happens.
     */
    private boolean validate(String value) {
        if (value.equals("DEFAULT")) {
            return false;
        } else if (value.equals("cs")) {
            return true;
        } else if (value.equals("de")) {
            return true;
        } else if (value.equals("en")) {
            return true;
        } else if (value.equals("es")) {
            return true;
        } else if (value.equals("fr")) {
            return true;
        } else if (value.equals("hu")) {
            return true;
        } else if (value.equals("it")) {
            return true;
        } else if (value.equals("ja")) {
            return true;
        } else if (value.equals("ko")) {
            return true;
        } else if (value.equals("pl")) {
            return true;
        } else if (value.equals("pt_BR")) {
            return true;
        } else if (value.equals("ru")) {
            return true;
        } else if (value.equals("zh_CN")) {
            return true;
        } else if (value.equals("zh_TW")) {
            return true;
        }

        return false;
    }

    public void destroy() {
        logs.info("destroy()", "exit");
    }

    /**
     * Overrides only the Accept-Language header and the locale getters; every other request call
     * goes to the wrapped request.
     */
    private class LocaleHeaderHttpServletRequestWrapper extends HttpServletRequestWrapper {
        /**
         * Holds the hyphenated form set by setLanguage; it stays empty until setLanguage is
         * called.
         */
        private String language = "";

        public String getLanguage() {
            return language;
        }

        public void setLanguage(String language) {
            this.language = convertToLocale(language);
        }

        /**
         * Some Java libraries expect the languages to be specified using a hyphen instead of an underscore
         *
         * @param lang language code that may contain an underscore
         */
        private String convertToLocale(String lang) {
            return lang.replace("_", "-");
        }

        public LocaleHeaderHttpServletRequestWrapper(HttpServletRequest request) {
            super(request);
        }

        @Override
        public String getHeader(String name) {

            if (name.equals("Accept-Language")) {

                // Get the existing Accept-Language header value
                String acceptLanguage = super.getHeader(name);

                // The stored language is prepended, so "pt_BR" with an incoming header
                // "en-US,en;q=0.8" yields "pt-BR,en-US,en;q=0.8"; with no incoming header only
                // "pt-BR" is returned.
                return (acceptLanguage == null) ? this.getLanguage() : this.getLanguage() + "," + acceptLanguage;
            }

            return super.getHeader(name);
        }

        @Override
        public Locale getLocale() {
            // The Locale is built from the stored hyphenated string as a single language argument,
            // not split into language and country.
            Locale locale = new Locale(language);
            return locale;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Enumeration<Locale> getLocales() {

            Locale locale = new Locale(language);
            Vector<Locale> enumeration = new Vector<Locale>();
            enumeration.add(locale);

            // The cookie language comes first, followed by every locale the wrapped request
            // reports, so a client locale equal to the chosen one appears twice.
            enumeration.addAll(Collections.list(super.getLocales()));
            return Collections.enumeration(enumeration);
        }
    }
}
