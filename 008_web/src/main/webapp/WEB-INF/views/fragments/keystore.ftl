<#import "/spring.ftl" as spring/><#import "../layout.ftl" as layout/>
<div id="keystore">
<#if keystoreMetaData??>
<p><@spring.message "keystore.host"/> <strong>${keystoreMetaData.fqdn!}</strong></p>
<#if keystoreMetaData.certificateChain??><p><@spring.message "keystore.chain"/> ${keystoreMetaData.certificateChain?size}</p></#if>
<p><a href="${rc.contextPath}/security/keystore/${keystoreMetaData.fqdn!}.p12"><@spring.message "keystore.download"/></a></p>
<#else><p><@spring.message "keystore.none"/></p></#if>
<form method="post" action="${rc.contextPath}/security/keystore" enctype="multipart/form-data">
<@layout.errors "uploadedFile"/>
<p><@spring.message "keystore.upload"/> <input type="file" name="file"> <button type="submit"><@spring.message "form.save"/></button></p>
</form>
</div>
