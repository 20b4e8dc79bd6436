<#import "layout.ftl" as layout/><#import "/spring.ftl" as spring/>
<@layout.page>
<@layout.menu/>
<h1><@spring.message "menu.link"/></h1>
<#include "fragments/keystore.ftl">
<h2><@spring.message "link.enrol"/></h2>
<form method="post" action="${rc.contextPath}/security/link-pki-login">
<p><@spring.message "link.login"/> <@spring.formInput "linkLoginRequest.linkLogin"/>
<@spring.message "link.password"/> <@spring.formPasswordInput "linkLoginRequest.linkPassword"/>
<button type="submit"><@spring.message "login.submit"/></button></p>
</form>
<p><a href="${rc.contextPath}/security/link-pki-login-form"><@spring.message "link.pin"/></a></p>
<#if extraServicesConfig.extraServicesEnabled>
<h2><@spring.message "link.services"/></h2>
<#include "fragments/extraServicesConfig.ftl">
</#if>
<#if extraServicesConfig.pilotServicesEnabled && extraServicesConfig.pilotServices??>
<#list extraServicesConfig.pilotServices?values as ls><#assign extraService = ls><#include "fragments/extraServices.ftl"></#list>
</#if>
</@layout.page>
