<#import "/spring.ftl" as spring/>
<form method="post" action="${rc.contextPath}/security/webServer/basicAuth">
<#if messageType??><p class="${messageType}"><@spring.message "network.basicAuth.saved"/></p></#if>
<p><@spring.message "network.basicAuth.hint"/></p>
<textarea name="users" rows="5" cols="40">${usersList!}</textarea>
<p><button type="submit"><@spring.message "form.save"/></button></p>
</form>
