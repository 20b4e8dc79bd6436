<#import "layout.ftl" as layout/><#import "/spring.ftl" as spring/>
<@layout.page>
<#if error??><p class="${errorClass!"error"}">${error}</p></#if>
<form method="post" action="${rc.contextPath}/security/link-pki-login">
<@layout.errors "linkLoginRequest"/>
<p><@spring.message "link.login"/> <@spring.formInput "linkLoginRequest.linkLogin"/>
<@spring.message "link.password"/> <@spring.formPasswordInput "linkLoginRequest.linkPassword"/></p>
<p><button type="submit"><@spring.message "login.submit"/></button></p>
</form>
<form method="post" action="${rc.contextPath}/security/link-pki-login">
<p><@spring.message "link.pin"/> <input name="linkPin"> <button type="submit"><@spring.message "login.submit"/></button></p>
</form>
</@layout.page>
