<#import "/spring.ftl" as spring/><#import "layout.ftl" as layout/>
<div class="publication">
<@layout.errors "publicationMetaData"/>
<#if publicationMetaData.errorString??><p class="error">${publicationMetaData.errorString}</p></#if>
<p>/${publicationMetaData.webPath!} ${publicationMetaData.webIbName!} ${publicationMetaData.version!}
<#if publicationMetaData.fqdn??><a href="http://${publicationMetaData.fqdn}/${publicationMetaData.encodedWebPath}">http://${publicationMetaData.fqdn}/${publicationMetaData.webPath}</a></#if>
<#if publicationMetaData.limited> (<@spring.message "main.limited"/>)</#if></p>
<#if publicationLimit??><p><@spring.message "publication.limit"/> ${publicationLimit}</p></#if>
</div>
