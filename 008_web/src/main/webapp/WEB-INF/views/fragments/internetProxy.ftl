<#import "/spring.ftl" as spring/><#import "../layout.ftl" as layout/>
<form method="post" action="${rc.contextPath}/setProxy">
<@layout.errors "internetProxy"/>
<input type="hidden" name="saveProxyData" value="true">
<p><@spring.message "proxy.hostname"/> <@spring.formInput "internetProxy.hostname"/> <@spring.message "proxy.port"/> <@spring.formInput "internetProxy.port"/></p>
<p><@spring.message "proxy.username"/> <@spring.formInput "internetProxy.username"/> <@spring.message "proxy.password"/> <@spring.formPasswordInput "internetProxy.password"/></p>
<p><@spring.message "proxy.domain"/> <@spring.formInput "internetProxy.domain"/> <@spring.message "proxy.workstation"/> <@spring.formInput "internetProxy.workstation"/></p>
<p><button type="submit"><@spring.message "form.save"/></button></p>
</form>
