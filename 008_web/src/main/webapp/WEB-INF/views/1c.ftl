<#import "layout.ftl" as layout/><#import "/spring.ftl" as spring/>
<@layout.page>
<@layout.menu/>
<h1><@spring.message "menu.publications"/></h1>
<table>
<#if userInfobases??><#list userInfobases?values as ib>
<tr><td>${ib.name!}</td><td>${ib.connectionString!}</td>
<td><#if ib.webPath??><a href="http://${ib.fqdn!"localhost"}/${ib.encodedWebPath}">/${ib.webPath}</a> ${ib.version!}<#if ib.hidden> (<@spring.message "publication.hidden"/>)</#if>
<form method="post" action="${rc.contextPath}/unpublish"><input type="hidden" name="webPath" value="${ib.webPath}"><input type="hidden" name="connectionString" value="${ib.connectionString!}"><button type="submit"><@spring.message "publication.unpublish"/></button></form></#if></td></tr>
</#list></#if>
</table>
<h2><@spring.message "publication.publish"/></h2>
<form method="post" action="${rc.contextPath}/publication">
<p><@spring.message "publication.connectionString"/> <@spring.formInput "publicationMetaData.connectionString"/></p>
<p><@spring.message "publication.name"/> <@spring.formInput "publicationMetaData.webIbName"/></p>
<p><@spring.message "publication.path"/> <@spring.formInput "publicationMetaData.webPath"/></p>
<p><@spring.message "publication.version"/> <select name="version"><#list versions?keys as v><option>${v}</option></#list></select></p>
<p><@spring.formCheckbox "publicationMetaData.hidden"/> <@spring.message "publication.hidden"/>
<@spring.formCheckbox "publicationMetaData.winAuth"/> <@spring.message "publication.winAuth"/></p>
<p><button type="submit"><@spring.message "publication.publish"/></button></p>
</form>
</@layout.page>
