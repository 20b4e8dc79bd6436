<#import "layout.ftl" as layout/><#import "/spring.ftl" as spring/>
<@layout.page>
<p>${navbarMessage!}</p>
<#if error??><p class="error"><@spring.messageArgsText error.code!"login.error.unknown", error.arguments![], error.message!""/></p></#if>
<form method="post" action="${rc.contextPath}/login.do">
<p><@spring.message "login.username"/> <input name="username"></p>
<p><@spring.message "login.password"/> <input type="password" name="password"></p>
<p><button type="submit"><@spring.message "login.submit"/></button></p>
</form>
<p><a href="${rc.contextPath}/login.do?windowsAuth"><@spring.message "login.windows"/></a></p>
<#if showLicense??>
<div id="license">
<p><@spring.message "license.text"/></p>
<form method="post" action="${rc.contextPath}/licenseAccepted"><button type="submit"><@spring.message "license.accept"/></button></form>
</div>
</#if>
</@layout.page>
