<#import "layout.ftl" as layout/><#import "/spring.ftl" as spring/>
<@layout.page>
<h1><@spring.message "console.title"/></h1>
<#if publicationsMetaData??>
<ul>
<#list publicationsMetaData?values as p><#if !p.hidden>
<li><a href="http://${p.fqdn!}/${p.encodedWebPath}">${p.webIbName!p.webPath}</a><#if p.limited> (<@spring.message "main.limited"/>)</#if></li>
</#if></#list>
</ul>
<#if cpPath??><p><a href="${cpPath}"><@spring.message "main.console"/></a></p></#if>
<#else>
<@layout.menu/>
</#if>
</@layout.page>
