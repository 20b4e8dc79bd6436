<#import "layout.ftl" as layout/><#import "/spring.ftl" as spring/>
<@layout.page>
<h1><@spring.message "cert.title"/></h1>
<p><@spring.message "cert.text"/></p>
<p><a href="${rc.contextPath}/crtca"><@spring.message "cert.ca"/></a></p>
<#if certInstallerUrl??><p><a id="installer" href="#"><@spring.message "cert.installer"/></a></p>
<script>document.getElementById("installer").href = "${certInstallerUrl}";</script></#if>
</@layout.page>
